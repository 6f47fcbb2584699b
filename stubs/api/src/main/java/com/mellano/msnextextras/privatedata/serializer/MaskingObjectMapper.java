// Stand-in for the private-data serializer library's mapper (not served by any registry).
package com.mellano.msnextextras.privatedata.serializer;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The object mapper configured by {@link MaskingObjectMapperBuilder}; its masking comes from the
 * annotation introspectors given to the builder.
 */
public class MaskingObjectMapper extends ObjectMapper {

    private static final long serialVersionUID = 1L;

    MaskingObjectMapper() {
        super();
    }
}
