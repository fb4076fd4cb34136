package com.cydenex.datastore.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;
import com.cydenex.datastore.schema.Model;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.representation.WriterRepresentation;

/**
 * This class enables the specification of the data exchange format as a JSON
 * representation of an addition or removal of an {@link Model}
 * object.  It provides a representation of data where: <br/>
 * </br>
 * <ul>
 * <li>
 * 	New or updated objects are stored in the data object as a list named <em>createOrUpdate</em>.
 * </li> 
 * <li>
 * 	Objects that have been deleted are stored in the data object
 * as a list of id's of the object named <em>delete</em>.
 * </li>
 * </ul>
 * <br/>
 */
public class SyncObjectRepresentation extends WriterRepresentation
{
	public static final String PARAM_DELETE = "delete";
	public static final String PARAM_CREATE_OR_UPDATE = "createOrUpdate";
	
	public static final class Data<T, ID>
	{
		@SerializedName(PARAM_DELETE)
		@Expose
		private List<ID> delete;
		@SerializedName(PARAM_CREATE_OR_UPDATE)
		@Expose
		private List<T> createOrUpdate;
		private Class<T> dataClass;
		
		public Data()
		{
		}
		
		public Data(List<ID> deletes, List<T> createOrUpdates, Class<T> clazz)
		{
			this.delete = deletes;
			this.createOrUpdate = createOrUpdates;
			this.dataClass = clazz;
		}
		
		@Override
		public int hashCode()
		{
			// The hash covers only the two lists and leaves out dataClass.
			int result = 0;
			result += (this.delete == null) ? 0 : this.delete.hashCode();
			result += (this.createOrUpdate == null) ? 0 : this.createOrUpdate.hashCode();
			return result;
		}
	}

	/**
	 * The data to be sent. If null, no data element will be present.
	 */
	private Data<?,?> data;

	private ModelSerializationStrategy serializationStrategy;
	
	/**
	 * Constructor
	 * @param data The data to be sent; may be <code>null</code>
	 */
	public SyncObjectRepresentation(Data<?,?> data)
	{
		// By default full objects are serialized rather than id fields only.
		this(data, ModelSerializationPolicy.DEFAULT.disableIdFieldOnlySerialization());
	}

	/**
	 * Constructor.
	 * @param data The data to be sent. If null, no data element will be
	 * present.
	 * @param serializationStrategy The serialization strategy for the POJOs in data object.
	 *  Can be null; this causes the full object to be serialized.
	 */
	public SyncObjectRepresentation(Data<?,?> data,
			ModelSerializationStrategy serializationStrategy)
	{
		super(MediaType.APPLICATION_JSON);
		this.setCharacterSet(CharacterSet.UTF_8);
		this.setSerializationStrategy(serializationStrategy);
		this.data = data;
	}

	/**
	 * Sets the serialization strategy to be used for the data contained in the representation
	 * when it is serialized.
	 * @param serializationStrategy The strategy to be used to serialize
	 * the representation.
	 */
	public void setSerializationStrategy(ModelSerializationStrategy serializationStrategy)
	{
		// A null strategy falls back to the same default as the one-argument constructor, so the
		// field is never null.
		this.serializationStrategy = serializationStrategy == null
				? ModelSerializationPolicy.DEFAULT.disableIdFieldOnlySerialization()
				: serializationStrategy;
	}
	
	/**
	 * Gets the data associated with the representation object.
	 * @return The data
	 */
	public Data<?,?> getData()
	{
		return this.data;
	}

	@Override
	public void write(Writer writer) throws IOException
	{
		GsonBuilder builder = new GsonBuilder()
			.registerTypeAdapter(Date.class, new DateTypeAdapter())
			.serializeNulls()
			.excludeFieldsWithoutExposeAnnotation();
		if (this.data != null) {
			// The model adapter is registered only when data is present, since it is keyed on the
			// data class.
			ModelTypeAdapterFactory modelTypeAdapterFactory = Model.getTypeAdapterFactory(this.data.dataClass);
			modelTypeAdapterFactory.registerSerializationAdapter(
					this.data.dataClass,
					this.serializationStrategy);
			builder.registerTypeAdapterFactory(modelTypeAdapterFactory); 
		}
		builder.registerTypeAdapterFactory(new ForeignCollectionTypeAdapterFactory())
			.registerTypeAdapterFactory(new CloseableWrappedIterableTypeAdapterFactory(this.serializationStrategy));
		Gson gson = builder.create();
		
		JsonWriter jsonWriter = new JsonWriter(writer);
		// Lenient mode lets the writer emit a top-level null when data is null.
		jsonWriter.setLenient(true);
		// Serializing as Data.class makes Gson use the Data field annotations, so only the exposed
		// delete and createOrUpdate lists are written and dataClass is left out.
		gson.toJson(this.data, Data.class, jsonWriter);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SyncObjectRepresentation other = (SyncObjectRepresentation)obj;
		// Data does not override equals, so two representations are equal only when they share the
		// same Data instance or both hold none.
		if (this.data == null)
			return other.data == null;
		else
			return this.data.equals(other.data);
	}
	
	@Override
	public int hashCode()
	{
		// A null data gets the fixed hash -1.
		return this.data == null ? -1 : this.data.hashCode();
	}
	
	@Override
	public String toString()
	{
		String result = "";
		try {
			// getText() runs write() again, so each call rebuilds the JSON; an IOException yields
			// an empty string.
			result = this.getText();
		} catch (IOException ex) {
			// Do nothing; no text representation
		}
		return result;
	}
}
