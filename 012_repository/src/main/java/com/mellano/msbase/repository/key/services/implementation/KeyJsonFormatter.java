package com.mellano.msbase.repository.key.services.implementation;

import com.mellano.msbase.repository.key.implementation.ComplexKey;
import com.mellano.msbase.repository.key.implementation.ComplexVersionedKey;
import com.mellano.msbase.repository.key.implementation.SimpleKey;
import com.mellano.msbase.repository.key.implementation.VersionedKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.key.services.interfaces.IKeyJsonFormatter;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

/**
 * Picks the concrete key class from which fields appear in the JSON, since the JSON carries no
 * type marker.
 */
public class KeyJsonFormatter implements IKeyJsonFormatter {

	@Override
	public <T extends IKey> String toJson(T key) throws IOException {
		// A new mapper for each call, so the module registered in fromJson never carries over to
		// another call.
		ObjectMapper simpleMapper = new ObjectMapper();
		return simpleMapper.writeValueAsString(key);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends IKey> T fromJson(String json) throws IOException {
		ObjectMapper simpleMapper = new ObjectMapper();
	    // JSON that is not an object, such as an array, fails this cast.
	    ObjectNode node = (ObjectNode) simpleMapper.readTree(json);

	    //A key is treated as versioned when it carries a version field
	    boolean isVersioned = ( node.get("version") != null );
	    // has() and get() both see a field whose value is JSON null, so {"version": null} counts
	    // as versioned.
	    boolean isComplex = node.has("rootKey");
	    
	    if( isComplex ){
	    	//Setup polymorphic split for implementations
	    	SimpleModule module = new SimpleModule();
	    	// Decides which class stands in for IKey when rootKey is read, using the nested
	    	// object's own fields, at every level down.
	    	module.addDeserializer(IKey.class, new JsonDeserializer<IKey>() {
	    		@Override
	    		public IKey deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
	    			JsonNode rootJson = p.readValueAsTree();
	    			return fromJson(rootJson.toString());
	    		}
	    	});
	    	simpleMapper.registerModule(module);
	    	
	    	//Get instance by reading json into the new class
	    	if(isVersioned){
	    		// Always the non-recursive classes. The root's type comes from the deserializer above
	    		// or from a getter annotation.
	    		return (T) simpleMapper.readValue(json, ComplexVersionedKey.class);
	    	}else{
	    		return (T) simpleMapper.readValue(json, ComplexKey.class);	    	
	    	}
	    	
	    }else{ //not complex
	    	if(isVersioned){
	    		return (T) simpleMapper.readValue(json, VersionedKey.class);
	    	}else{
	    		return (T) simpleMapper.readValue(json, SimpleKey.class);	    	
	    	}
	    }
	    
	}
	

}
