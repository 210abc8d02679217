package nl.zendatix.annex.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import nl.zendatix.annex.util.CountHash;

/*
 * Tiers for Shoebox and ELAN import support. The order set stores all tiers in
 * order of discovery, the name map maps all tiers by name; both include every
 * TierType.
 */
public class ShoeboxTiers
{

	public static enum TierType
	{
		TIME, ALIGNED, BLOCK, REF, UNKNOWN
	}

	/**
	 * Equality, hash and ordering use only _order, never the name. Orders come from
	 * _byOrder.size() at insertion, and tiers are never removed, so each order is unique and the
	 * TreeSet iterates in discovery order.
	 */
	private static class Tier implements Comparable<Tier>
	{

		private final String _name;

		private final int _order;

		private TierType _type;

		private String _parent;

		public Tier(String name, int order, TierType type)
		{
			_name = name;
			_order = order;
			_type = type;
			// Every tier other than "ref" starts with "ref" as its parent.
			if ("ref".equals(name))
			{
				_parent = null;
			}
			else
			{
				_parent = "ref";
			}
		}

		public int getOrder()
		{
			return _order;
		}

		public String getName()
		{
			return _name;
		}

		public String getParent()
		{
			return _parent;
		}

		public void setParent(String parent)
		{
			_parent = parent;
		}

		public TierType getType()
		{
			return _type;
		}

		public void setType(TierType type)
		{
			_type = type;
		}

		public int compareTo(Tier t)
		{
			if (_order < t.getOrder())
			{
				return -1;
			}
			else if (_order > t.getOrder())
			{
				return 1;
			}
			return 0;
		}

		@Override
		public boolean equals(Object o)
		{
			return (o instanceof Tier && _order == ((Tier) o).getOrder());
		}

		@Override
		public int hashCode()
		{
			return _order;
		}

		@Override
		public String toString()
		{
			return _name + "/" + _type;
		}

	}

	private TreeSet<Tier> _byOrder;

	private HashMap<String, Tier> _byName;

	private CountHash<String> _timeEvidence = new CountHash<String>();

	public ShoeboxTiers()
	{
		_byOrder = new TreeSet<Tier>();
		_byName = new HashMap<String, Tier>();
	}

	/**
	 * Adds or sets information about a tier.
	 * 
	 * @param name
	 *            the tier name
	 * @param type
	 *            the tier type; UNKNOWN becomes TIME for new ELAN and EUDICO
	 *            time tiers
	 */
	public void put(String name, TierType type)
	{
		Tier tier = _byName.get(name);

		// Time evidence is seeded only when a tier is first seen: +5 for ELAN/EUDICO begin and end
		// tiers, -5 for participant tiers, +1 otherwise. For an existing tier only the type
		// changes.
		if (tier == null)
		{
			// tier does not exist
			if ("EUDICOt0".equals(name) || "EUDICOt1".equals(name)
					|| "ELANBegin".equals(name) || "ELANEnd".equals(name))
			{
				// Only UNKNOWN is replaced; any other given type is kept.
				if (type == TierType.UNKNOWN)
				{
					type = TierType.TIME;
				}
				addTimeEvidence(name, 5);
			}
			else if ("EUDICOp".equals(name) || "ELANParticipant".equals(name))
			{
				addTimeEvidence(name, -5);
			}
			else
			{
				addTimeEvidence(name, 1);
			}
			tier = new Tier(name, _byOrder.size(), type);
			_byOrder.add(tier);
			_byName.put(name, tier);
		}
		else
		{
			tier.setType(type);
		}
	}
	
	/**
	 * Adds change to the tier's evidence and returns the current count; a change of 0 only reads
	 * it. ShoeboxRecord treats a positive count as TIME and -3 or below as not worth parsing.
	 */
	public int addTimeEvidence(String name, int change)
	{
		if (change != 0) {
			_timeEvidence.put(name, change);
		}
		
		return _timeEvidence.getCount(name);
	}

	/**
	 * Returns null for unknown names, which ShoeboxRecord uses to detect unspecified tags.
	 */
	public TierType getType(String name)
	{
		if (_byName.get(name) == null)
		{
			return null;
		}
		return _byName.get(name).getType();
	}

	/**
	 * Returns the names of the tiers.
	 * 
	 * @param includeTime
	 *            if true, TIME tiers are included, otherwise they are excluded
	 * @return the tier names in order of appearance
	 */
	public Collection<String> names(boolean includeTime)
	{
		ArrayList<String> result = new ArrayList<String>();
		Iterator<Tier> it = _byOrder.iterator();
		while (it.hasNext())
		{
			Tier next = it.next();
			// TIME is checked at call time, so a tier that gained or lost TIME leaves or joins the
			// result.
			if (!includeTime && next.getType() == TierType.TIME)
			{
				continue;
			}
			result.add(next.getName());
		}
		return result;
	}

	/**
	 * Gets the parent name for a given child.
	 * 
	 * @param name
	 *            the tier name
	 * @return the parent name, or null if the tier name is unknown
	 */
	public String getParent(String name)
	{
		if (_byName.get(name) == null)
		{
			return null;
		}
		return _byName.get(name).getParent();
	}

	/**
	 * Sets a parent name for a tier.
	 * 
	 * @param child
	 *            the tier name
	 * @param parent
	 *            the intended parent name
	 * @throws IllegalArgumentException
	 *             if the tier name is unknown
	 */
	public void setParent(String child, String parent)
	{
		if (_byName.get(child) == null)
		{
			throw new IllegalArgumentException("unknown tier name: " + child);
		}
		_byName.get(child).setParent(parent);
	}

	/**
	 * Counts every tier, including TIME tiers and ref.
	 */
	public int size()
	{
		return _byName.size();
	}

	@Override
	public String toString()
	{
		return _byOrder.toString();
	}

}
