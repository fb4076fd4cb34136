package com.cydenex.datastore.serialization;

import com.google.gson.FieldAttributes;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Excludes the fields of a model whose attribute names (the {@link SerializedName}, or the field
 * name when there is none) are in a list.
 */
public class ModelFieldExclusionStrategy extends FieldExclusionStrategy
{
	private final List<String> excludedFields;

	/**
	 * Constructor
	 * @param excludedFields The attribute names of the fields to exclude
	 */
	public ModelFieldExclusionStrategy(List<String> excludedFields)
	{
		this.excludedFields = excludedFields;
	}

	@Override
	public boolean shouldSkipField(String name)
	{
		// A null list excludes nothing; names must match exactly.
		return this.excludedFields != null && this.excludedFields.contains(name);
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f)
	{
		SerializedName serializedName = f.getAnnotation(SerializedName.class);
		// The SerializedName takes precedence, so a renamed field is excluded only by its JSON
		// name.
		return this.shouldSkipField(serializedName == null ? f.getName() : serializedName.value());
	}
}
