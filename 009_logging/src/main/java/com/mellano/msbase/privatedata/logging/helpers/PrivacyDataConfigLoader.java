package com.mellano.msbase.privatedata.logging.helpers;

import com.mellano.msbase.privatedata.logging.interfaces.IPrivacyDataConfigLoader;
import com.mellano.msbase.privatedata.logging.validators.SDLConfigValidator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class loads configuration from <b>privacyDataConfig.json</b> and save it into Map object to <b>DataSecurityConfigManager</b> <br>
 * For every Key, there is object of <b>SecureDataConfig</b> with meta data information
 * 
 *
 */
public class PrivacyDataConfigLoader implements IPrivacyDataConfigLoader {

    private ObjectMapper mapper;
    
    private static final Logger logger = LoggerFactory.getLogger(PrivacyDataConfigLoader.class);

    public static final String PRIVACY_CONFIG_FILE_NAME = "privacyDataConfig.json";

    /**
     * Initializes the mapper and loads the configuration after construction.
     */
    @PostConstruct
    public void init() {
        // The mapper must exist before loading, because both parsing and the tree conversion use
        // it.
        initObjectMapper();
        loadPrivacyReferenceData();
    }
    
    /**
     * This method gets config object from json and load it to config map
     */
    private void loadPrivacyReferenceData() {
        // No failure escapes init; on any error the manager keeps whatever map it held before.
        try {
        	List<Map<String, Object>> configurations = retrievePrivacyDataFromConfig();
            // The raw list is turned into a JSON tree because the validator takes a tree, not Java
            // collections.
            Map<String, SecureDataConfig> configMap =  new SDLConfigValidator().validateAndParse(mapper.valueToTree(configurations));
            // A null result leaves the current configuration in place.
            if (configMap != null)
                DataSecurityConfigManager.loadConfiguration(configMap);
        } catch (IOException ioEx) {
        	logger.debug("loadPrivacyReferenceData IOException", ioEx);
            
        } catch (IllegalArgumentException ex) {
            logger.debug("IllegalArgumentException not defining privacyDataConfig", ex);
            // ignore if privacy config file not defined.
        } catch (Exception ex) {
        	logger.error("loadPrivacyReferenceData Exception",ex);
        }
    }

    /**
     * Creates and configures the JSON object mapper
     */
    private void initObjectMapper() {
        this.mapper = new ObjectMapper();
        
        mapper.registerModule(new JavaTimeModule());
        // Dates are read and written as ISO-8601 text, not numeric timestamps, and keep their own
        // zone.
        mapper.setDateFormat(new ISO8601DateFormat());
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        mapper.configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false);
        // Entries may carry extra fields without failing the parse.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * This method retrieve the json and returns list Map<String,Object> of each object
     * @return <b>List<Map<String, Object>></b> according to json schema
     * @throws IOException
     */
    private List<Map<String, Object>> retrievePrivacyDataFromConfig() throws IOException {

        // The file is looked up at the classpath root; getResourceAsStream returns null when it is
        // absent.
        return mapper.readValue(this.getClass().getClassLoader().getResourceAsStream(PRIVACY_CONFIG_FILE_NAME),
                new TypeReference<List<Map<String, Object>>>() {
        });
    }
}
