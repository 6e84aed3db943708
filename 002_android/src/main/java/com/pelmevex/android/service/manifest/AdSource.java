/*
 * Base type for an ad source entry: read() fills source_type and the optional template_id and
 * source_order from JSON, and toJSON() writes back only the fields that are set, so a key that was
 * absent stays absent on the round trip. Subclasses such as DfpAdSource call super.read and
 * super.toJSON before handling their own fields. The static comparator orders sources by
 * source_order, highest first.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.manifest.interfaces.JSONReader;
import com.pelmevex.android.manifest.interfaces.StringifiedJSON;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdSource implements JSONReader, StringifiedJSON, Serializable
{
	private static final long serialVersionUID = -4387476271091754325L;
	private String sourceType;
	/**
	 * Kept boxed so that null marks a key read() did not see; toJSON() then leaves that key out.
	 */
	private Long templateId;
	private Long sourceOrder;
	
	public AdSource() {}
	
	public AdSource(String sourceType)
	{
		this.sourceType = sourceType;
	}
	
	public Long getTemplateId()
	{
		return templateId;
	}

	public String getSourceType()
	{
		return sourceType;
	}
	
	
	  /**
	   * Unboxes sourceOrder; a source that read() saw no "source_order" for gives 0.
	   */
	  public long getSourceOrder(){
		  return sourceOrder == null ? 0 : sourceOrder;
	  }
	
	
	@Override
	public void toJSON( JSONObject json ) throws JSONException
	{
		json.put( "source_type", sourceType );
		if( templateId != null )
		{
			json.put( "template_id", templateId );
		}
		if( sourceOrder != null )
		{
			json.put( "source_order", sourceOrder );
		}
		
	}

	@Override
	public void read( JSONObject json ) throws JSONException
	{
		// getString throws when source_type is missing; when an optional key is absent, any value
		// already held is left untouched.
		sourceType = json.getString( "source_type" );
		if( json.has( "template_id" ))
		{
			templateId = json.getLong( "template_id" );
		}
		if( json.has( "source_order" ))
		{
			sourceOrder = json.getLong("source_order");
		}
		
	}

	@Override
	public JSONObject toJSON() throws JSONException
	{
		JSONObject o = new JSONObject();
		toJSON( o );
		return o;
	}
	
	@Override
	public String toString()
	{
		try
		{
			return toJSON().toString();
		}
		catch( JSONException e )
		{
			// Falls back to a fixed marker so toString never throws.
			return "<invalid json>";
		}
	}
	
   /**
    * Sorts the highest source_order first. For orders 3 and 1, compare returns a negative number, so
    * 3 comes before 1.
    */
   public static Comparator<AdSource> AdSourceSourceOrderComparer = new Comparator<AdSource>(){
	    
	    public int compare(AdSource source1, AdSource source2){
	       long order1= source1.getSourceOrder();
	       long order2= source2.getSourceOrder();
	      
	      //descending order
	      return Long.compare(order2, order1);
	      

	    }};	
}
