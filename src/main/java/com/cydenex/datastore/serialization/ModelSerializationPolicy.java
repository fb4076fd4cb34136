package com.cydenex.datastore.serialization;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The usual {@link ModelSerializationStrategy}, built from the $expand and $select trees of a
 * query: nested maps keyed by attribute names (the {@link SerializedName} or the field name),
 * with null leaves. Instances are immutable; each method returns a changed copy.
 * <p>
 * A model is written in full unless id-only serialization is on. The strategy of a field follows
 * the branch of the trees under that field: an expanded foreign field is written in full, any
 * other one as its bare id.
 * </p>
 */
public class ModelSerializationPolicy implements ModelSerializationStrategy
{
	/**
	 * Id-only serialization on, nothing expanded, every field selected, no range.
	 */
	public static final ModelSerializationPolicy DEFAULT = new ModelSerializationPolicy(true, null, null, null);

	private final boolean idFieldOnly;
	private final Map<String, ?> expansionTree;
	private final Map<String, ?> selectingFields;
	/**
	 * Holds the keys "offset" and "count"; field strategies never carry it.
	 */
	private final Map<String, Long> serializeRange;

	private ModelSerializationPolicy(boolean idFieldOnly, Map<String, ?> expansionTree,
			Map<String, ?> selectingFields, Map<String, Long> serializeRange)
	{
		this.idFieldOnly = idFieldOnly;
		this.expansionTree = expansionTree;
		this.selectingFields = selectingFields;
		this.serializeRange = serializeRange;
	}

	/**
	 * @return A copy that writes models in full
	 */
	public ModelSerializationPolicy disableIdFieldOnlySerialization()
	{
		return new ModelSerializationPolicy(false, this.expansionTree, this.selectingFields, this.serializeRange);
	}

	/**
	 * @param expansionTree The fields to expand; may be null
	 * @return A copy with the given expansion tree
	 */
	public ModelSerializationPolicy withExpansionTree(Map<String, ?> expansionTree)
	{
		return new ModelSerializationPolicy(this.idFieldOnly, expansionTree, this.selectingFields, this.serializeRange);
	}

	/**
	 * @param selectingFields The fields to write; null or empty writes every field
	 * @return A copy with the given selection
	 */
	public ModelSerializationPolicy withSelectingFields(Map<String, ?> selectingFields)
	{
		return new ModelSerializationPolicy(this.idFieldOnly, this.expansionTree, selectingFields, this.serializeRange);
	}

	/**
	 * @param range The range of a query, with the keys "low" (offset) and "high" (count); may be
	 * null
	 * @return A copy whose {@link #getSerializeRange()} gives that range as "offset" and "count"
	 */
	public ModelSerializationPolicy serializeRange(Map<String, Long> range)
	{
		Map<String, Long> result = null;
		if (range != null) {
			result = new HashMap<String, Long>();
			// Example: {low: 20, high: 10} gives {offset: 20, count: 10}; a missing key maps to
			// null.
			result.put("offset", range.get("low"));
			result.put("count", range.get("high"));
		}
		return new ModelSerializationPolicy(this.idFieldOnly, this.expansionTree, this.selectingFields, result);
	}

	private static String getName(Field field)
	{
		SerializedName serializedName = field.getAnnotation(SerializedName.class);
		return serializedName == null ? field.getName() : serializedName.value();
	}

	private static Map<String, ?> getBranch(Map<String, ?> tree, String name)
	{
		Object branch = tree == null ? null : tree.get(name);
		@SuppressWarnings("unchecked")
		Map<String, ?> result = branch instanceof Map<?, ?> ? (Map<String, ?>) branch : null;
		return result;
	}

	@Override
	public boolean shouldSerializeIdFieldOnly()
	{
		return this.idFieldOnly;
	}

	@Override
	public boolean shouldSkipField(Field field)
	{
		// A null or empty selection keeps every field.
		return this.selectingFields != null && !this.selectingFields.isEmpty()
				&& !this.selectingFields.containsKey(getName(field));
	}

	@Override
	public boolean shouldExpandField(Field field)
	{
		// Only the key is checked, so a key with a null leaf still expands the field itself.
		return this.expansionTree != null && this.expansionTree.containsKey(getName(field));
	}

	@Override
	public boolean shouldRefreshField(Field field)
	{
		return this.shouldExpandField(field);
	}

	@Override
	public boolean shouldSerializeBlobField(Field field)
	{
		return true;
	}

	@Override
	public Object transformValue(Field field, Object fieldValue)
	{
		return fieldValue;
	}

	@Override
	public ModelSerializationStrategy getFieldSerializationStrategy(Field field)
	{
		String name = getName(field);
		// Example: with expansion {"owner": {"company": null}}, the field owner gets a policy that
		// writes it in full with expansion {"company": null}. A field that is not expanded gets
		// id-only serialization, and the range is dropped.
		return new ModelSerializationPolicy(!this.shouldExpandField(field), getBranch(this.expansionTree, name),
				getBranch(this.selectingFields, name), null);
	}

	@Override
	public Map<String, Long> getSerializeRange()
	{
		return this.serializeRange;
	}
}
