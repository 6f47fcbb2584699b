package com.mellano.msbase.resource.filter.response.mapper.interfaces;

/**
 * The object mapper settings of the JSON-path response filter.
 */
public interface IJsonPathObjectMapper {

}
