/*
 * Maps DTO-level persistence calls onto Couchbase key-value, sub-document and N1QL operation
 * objects. initOperations must run before any other method. It resolves this provider's
 * configuration by providerName, builds or reuses a CouchbaseClient, and creates one operation
 * object per kind. These objects share two field bundles: one with the main mapper, one with the
 * sub-document mapper. Single-object methods wrap their argument in a one-element list and
 * delegate to the collection forms. Those split root DTOs from partial DTOs, convert DTOs to
 * JsonObject, run a batch through an ExecuteWrapper and convert the results back. Mutating methods
 * first report their call to the idempotency aspect, and most methods log elapsed time and keys
 * through LoggingUtil in a finally block.
 */
package com.mellano.msbase.persistence.couchbase;

import com.mellano.msb.repository.interfaces.dataconsistency.IDataConsistencyConfigurationBundle;
import com.mellano.msb.wrapper.IMsbWrapperSecurity;
import com.mellano.msbase.persistence.couchbase.async.ArraySubDocOperation;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncN1qlOperation;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncSubDocLookupOperation;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncSubDocMutateOperation;
import com.mellano.msbase.persistence.couchbase.async.DeleteAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.DeleteByKeyAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper;
import com.mellano.msbase.persistence.couchbase.async.GetAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.GetLockedAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.GetReactiveOperation;
import com.mellano.msbase.persistence.couchbase.async.IGetBatchOperation;
import com.mellano.msbase.persistence.couchbase.async.InsertAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.SubDocData;
import com.mellano.msbase.persistence.couchbase.async.SubDocOperationResult;
import com.mellano.msbase.persistence.couchbase.async.SubDocUpdate;
import com.mellano.msbase.persistence.couchbase.async.UnlockAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.UpdateAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.UpsertAsyncOperation;
import com.mellano.msbase.persistence.couchbase.config.CouchbaseProviderConfiguration;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseClientConfiguration;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseConfigurationBundle;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseEnvironment;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseProviderProperties;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseRetryStrategy;
import com.mellano.msbase.persistence.couchbase.idempotency.CouchbaseAsyncIdempotencyAspect;
import com.mellano.msbase.persistence.couchbase.json.ObjectMapperWrapper;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseSubCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.utils.DBL;
import com.mellano.msbase.persistence.couchbase.utils.DBLoggingConfiguration;
import com.mellano.msbase.persistence.couchbase.utils.ICouchbaseIdGeneratorFactory;
import com.mellano.msbase.persistence.couchbase.utils.LoggingUtil;
import com.mellano.msbase.persistence.couchbase.utils.ScopeUtils;
import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.utils.IObjectIDGenerator;
import com.couchbase.client.core.error.BucketNotFlushableException;
import com.couchbase.client.core.error.RequestCanceledException;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.MutateInResult;
import com.couchbase.client.java.manager.bucket.FlushBucketOptions;
import com.couchbase.client.java.query.QueryOptions;
import com.couchbase.transactions.Transactions;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;

/**
 * Couchbase DTO Provider - This class add a set of operations and features to
 * support Dev's and Consumer's
 */
public class CouchbaseDTOProvider implements ICouchbaseDTOProvider, InitializingBean
{
	/**
	 * Defaults to false when the property is absent; initOperations passes it, together with the
	 * monitoring operations, into the DBLoggingConfiguration that drives every util.log call.
	 */
	@Value("${backing-services-operations.couchbase.enabled:false}")
	private boolean				couchbaseEnabled;
	
	/**
	 * Read only in initOperations, where its operations list becomes part of the logging
	 * configuration shared by all operation objects.
	 */
	@Autowired
	CouchbaseMonitoringOperations couchbaseMonitoringOperations;
	

    /**
     * Used for flush failures and for the one-time report of the computed keyspace path.
     */
    private static final Logger logger = LoggerFactory.getLogger( CouchbaseDTOProvider.class );

    // Join point descriptors handed to the idempotency aspect
    private static final JoinPoint.StaticPart INSERT_RAW_OBJECT_LIST_JP;
    private static final JoinPoint.StaticPart INSERT_JP;
    private static final JoinPoint.StaticPart INSERT_TRX_JP;
    private static final JoinPoint.StaticPart INSERT_TRX_COLLECTION_JP;
    private static final JoinPoint.StaticPart INSERT_COLLECTION_JP;
    private static final JoinPoint.StaticPart INSERT_SUB_DOC_AT_JP;
    private static final JoinPoint.StaticPart INSERT_SUB_DOC_ARR_AT_JP;
    private static final JoinPoint.StaticPart INSERT_SUB_DOC_COL_AT_JP;
    private static final JoinPoint.StaticPart INSERT_SUB_DOC_COL_AT_OPERATION_WRAPPER_JP;
    private static final JoinPoint.StaticPart INSERT_SUB_DOC_COL_AT_OPERATION_JP;
    private static final JoinPoint.StaticPart INSERT_SUB_DOC_AT_PARENT_KEY_JP;
    private static final JoinPoint.StaticPart INSERT_SUB_DOC_COL_AT_PARENT_KEY_JP;
    private static final JoinPoint.StaticPart INSERT_SUB_DOC_COL_AT_SUB_DTO_JP;
    private static final JoinPoint.StaticPart INSERT_SUB_DOC_COL_AT_PARENT_KEY_WRAPPER_JP;
    private static final JoinPoint.StaticPart INSERT_SUB_DOC_COL_AT_SUB_DTO_WRAPPER_JP;
    private static final JoinPoint.StaticPart UPDATE_JP;
    private static final JoinPoint.StaticPart UPDATE_WRAPPER_JP;
    private static final JoinPoint.StaticPart UPDATE_TRX_JP;
    private static final JoinPoint.StaticPart UPDATE_TRX_COLLECTION_JP;
    private static final JoinPoint.StaticPart UPDATE_COLLECTION_WRAPPER_JP;
    private static final JoinPoint.StaticPart UPDATE_COLLECTION_JP;
    private static final JoinPoint.StaticPart UPDATE_SUB_DOC_COLL_AT_JP;
    private static final JoinPoint.StaticPart DELETE_JP;
    private static final JoinPoint.StaticPart DELETE_TRX_JP;
    private static final JoinPoint.StaticPart DELETE_COLLECTION_JP;
    private static final JoinPoint.StaticPart DELETE_TRX_COLLECTION_JP;
    private static final JoinPoint.StaticPart UPSERT_JP;
    private static final JoinPoint.StaticPart UPSERT_COLLECTION_JP;
    private static final JoinPoint.StaticPart DELETE_BY_KEY_JP;
    private static final JoinPoint.StaticPart DELETE_BY_KEY_COLLECTION_JP;
    private static final JoinPoint.StaticPart MUTATE_TRANSACTION_JP;
    private static final JoinPoint.StaticPart MUTATE_JP;
    private static final JoinPoint.StaticPart UPSERT_RAW_OBJECT_LIST_JP;
    private static final JoinPoint.StaticPart UPDATE_BUCKET_EXPIRATION_JP;

    /**
     * Builds every descriptor once, when the class loads, from one Factory. In each method
     * signature, parameter types and parameter names are colon-separated lists in declaration
     * order. Keep them in step with the real method and with the args that the matching
     * notifyIdempotencyAspect call passes.
     */
    static
    {
        // The Factory is bound to the file name and class that the join points it creates are
        // reported against.
        Factory factory = new Factory("CouchbaseDTOProvider.java", CouchbaseDTOProvider.class);
        // In makeMethodSig, "1" is the modifier value java.lang.reflect.Modifier.PUBLIC, and the
        // empty string is the list of declared exception types, meaning none.
        INSERT_RAW_OBJECT_LIST_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertRawObjectList",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider", "java.util.Collection", "rawObjects",
                "", "java.util.Collection"), 238);
        INSERT_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insert", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO", "object", "",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO"), 245);
        // Several overloads share a method name, such as insertSubDocAt here and the
        // insertSubDocColAt forms below. They are told apart only by their parameter-type and
        // parameter-name strings, so a copied descriptor must have both edited.
        INSERT_SUB_DOC_AT_PARENT_KEY_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertSubDocAt",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO:java.lang.String:com.mellano.msbase.repository.key.interfaces.IComplexKey",
                "partialObject:jsonPath:parentObjectKey", "",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO"), 396);
        INSERT_SUB_DOC_COL_AT_PARENT_KEY_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertSubDocColAt",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.LinkedHashMap:com.mellano.msbase.repository.key.interfaces.IComplexKey",
                "partialObjectToJsonPathMap:parentObjectKey", "", "java.util.List"), 424);
        INSERT_SUB_DOC_COL_AT_SUB_DTO_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertSubDocColAt",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.LinkedHashMap:com.mellano.msbase.persistence.couchbase.repository.dto.IBaseSubCouchbaseDTO",
                "partialObjectToJsonPathMap:baseSubCouchbaseDTO", "", "java.util.List"), 431);
        // This and the next descriptor differ from the two above only by the trailing
        // ExecuteWrapper parameter; each wrapper overload notifies with its own descriptor.
        INSERT_SUB_DOC_COL_AT_PARENT_KEY_WRAPPER_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertSubDocColAt",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.LinkedHashMap:com.mellano.msbase.repository.key.interfaces.IComplexKey:com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper",
                "partialObjectToJsonPathMap:parentObjectKey:executeWrapper", "", "java.util.List"), 439);
        INSERT_SUB_DOC_COL_AT_SUB_DTO_WRAPPER_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertSubDocColAt",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.LinkedHashMap:com.mellano.msbase.persistence.couchbase.repository.dto.IBaseSubCouchbaseDTO:com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper",
                "partialObjectToJsonPathMap:baseSubCouchbaseDTO:executeWrapper", "", "java.util.List"), 457);
        UPDATE_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "update", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO", "object", "",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO"), 476);
        UPDATE_WRAPPER_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "update", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO:com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper",
                "object:executeWrapper", "", "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO"),
                485);
        UPDATE_TRX_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "updateTrx", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO:com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper",
                "object:executeWrapper", "", "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO"),
                494);
        UPDATE_TRX_COLLECTION_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "updateTrx", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.Collection:com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper",
                "objects:executeWrapper", "", "java.util.List"), 517);
        UPDATE_COLLECTION_WRAPPER_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "update", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.Collection:com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper",
                "objects:executeWrapper", "", "java.util.List"), 558);
        // Descriptors are not created in the order the fields are declared; each field is assigned
        // exactly once in this block, as its final modifier requires.
        INSERT_TRX_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertTrx", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO:com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper",
                "object:executeWrapper", "", "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO"),
                254);
        UPDATE_COLLECTION_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "update", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.Collection", "objects", "", "java.util.List"), 563);
        UPDATE_SUB_DOC_COLL_AT_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "updateSubDocCollAt",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.List:com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper", "partialDocuments:executeWrapper",
                "", "java.util.Map"), 568);
        DELETE_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "delete", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO", "object", "",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO"), 578);
        DELETE_TRX_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "deleteTrx", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO:com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper",
                "object:executeWrapper", "", "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO"),
                583);
        DELETE_COLLECTION_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "delete", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.Collection", "objects", "", "java.util.List"), 592);
        DELETE_TRX_COLLECTION_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "deleteTrx", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.Collection:com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper",
                "objects:executeWrapper", "", "java.util.List"), 597);
        UPSERT_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "upsert", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO", "object", "", "void"), 623);
        UPSERT_COLLECTION_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "upsert", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.Collection", "objects", "", "void"), 628);
        DELETE_BY_KEY_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "deleteByKey",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider", "java.lang.String", "key", "", "void"),
                646);
        DELETE_BY_KEY_COLLECTION_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "deleteByKey",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider", "java.util.Collection", "keys", "",
                "java.util.List"), 657);
        INSERT_TRX_COLLECTION_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertTrx", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.Collection:com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper",
                "objects:executeWrapper", "", "java.util.List"), 263);
        // The parameter name is spelled transcationId to match the mutate method's own parameter,
        // so the two must change together.
        MUTATE_TRANSACTION_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "mutate", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.lang.String:java.util.Collection:java.util.Collection:java.util.Collection:boolean",
                "transcationId:deletes:updates:inserts:commit", "", "void"), 910);
        MUTATE_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "mutate", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.Collection:java.util.Collection:java.util.Collection", "deletes:updates:inserts", "", "void"),
                939);
        UPSERT_RAW_OBJECT_LIST_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "upsertRawObjectList",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider", "java.util.Collection", "rawObjects",
                "", "java.util.Collection"), 1068);
        // Modifier "2" is Modifier.PRIVATE, matching the private updateBucketExpiration; it is the
        // only non-public method given a descriptor.
        UPDATE_BUCKET_EXPIRATION_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "updateBucketExpiration",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider", "java.util.Collection", "rawObjects",
                "", "void"), 1073);
        INSERT_COLLECTION_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insert", "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.Collection", "objects", "", "java.util.List"), 276);
        INSERT_SUB_DOC_AT_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertSubDocAt",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO:java.lang.String",
                "partialObject:jsonPath", "",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO"), 312);
        INSERT_SUB_DOC_ARR_AT_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertSubDocArrAt",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO:java.lang.String:com.mellano.msbase.persistence.couchbase.async.ArraySubDocOperation",
                "partialObject:jsonPath:arraySubDocOperation", "",
                "com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO"), 330);
        // The single-argument insertSubDocColAt overload; it has only one type, so its type and
        // name strings contain no colon.
        INSERT_SUB_DOC_COL_AT_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertSubDocColAt",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider", "java.util.LinkedHashMap",
                "partialObjectToJsonPathMap", "", "java.util.List"), 355);
        INSERT_SUB_DOC_COL_AT_OPERATION_WRAPPER_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertSubDocColAt",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.LinkedHashMap:com.mellano.msbase.persistence.couchbase.async.ArraySubDocOperation:com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper",
                "partialObjectToJsonPathMap:arraySubDocOperation:executeWrapper", "", "java.util.List"), 361);
        INSERT_SUB_DOC_COL_AT_OPERATION_JP = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "insertSubDocColAt",
                "com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider",
                "java.util.LinkedHashMap:com.mellano.msbase.persistence.couchbase.async.ArraySubDocOperation",
                "partialObjectToJsonPathMap:arraySubDocOperation", "", "java.util.List"), 377);
    }
    
	/**
	 * Read in initOperations through getConfigurationBundle, and again on every getScope and
	 * getCollection call, both keyed by providerName.
	 */
	@Inject
	private ICouchbaseConfigurationBundle configurationBundle;
    
	/**
	 * Handed unchanged into both operation field bundles built in initOperations.
	 */
	@Inject
	private IDataConsistencyConfigurationBundle dataConsistencyConfigurationBundle;
	
    /**
     * Used to construct the CouchbaseClient when no client was given to the constructor, and
     * returned by getCouchbaseClusterConfiguration.
     */
    @Inject
    private ICouchbaseEnvironment couchbaseClusterConfiguration;
    
    /**
     * Consulted once in initOperations, only to choose between the reactive and the async get
     * operation.
     */
    @Inject
    private ICouchbaseClientConfiguration couchbaseClientConfiguration;
    
    /**
     * Handed into both operation field bundles alongside the other shared settings.
     */
    @Inject
    private IMsbWrapperSecurity msbWrapperSecurity;

    /**
     * Creates the id generator in initOperations from the sub-document field bundle.
     */
    @Inject
    ICouchbaseIdGeneratorFactory couchbaseIdGeneratorFactory; 

    /**
     * Boxed Boolean defaulting to false. updateTrx unboxes it to decide whether root update
     * results become new DTOs or are copied onto the caller's objects.
     */
    @Value( "${msb.repository.serialization.performance.fix:false}" )
    private Boolean serializationPerfFix;


	/**
	 * Leaves client null, so initOperations always builds a new CouchbaseClient for this provider;
	 * iPopulateDescendantCas keeps its default null.
	 */
	public CouchbaseDTOProvider(String providerName)
	{
		this.providerName = providerName;
	}
	
	/**
	 * A null client is ignored, so initOperations will create one; a non-null client is reused and
	 * not rebuilt.
	 */
	public CouchbaseDTOProvider( String providerName, CouchbaseClient client )
	{
		this.providerName = providerName;
		
		if ( null != client )
		{
			this.client = client;
		}
		
		// Explicitly null, giving the same field-bundle input as the one-argument constructor.
		this.iPopulateDescendantCas = null;
	}
	
	/**
	 * Same client handling as the two-argument constructor, but also stores a descendant-CAS
	 * helper that initOperations puts into both field bundles; it may be null.
	 */
	public CouchbaseDTOProvider( String providerName, CouchbaseClient client, IPopulateDescendantCas iPopulateDescendantCas)
	{
		this.providerName = providerName;
		
		if ( null != client )
		{
			this.client = client;
		}
		
		this.iPopulateDescendantCas = iPopulateDescendantCas;
	}
	
	/**
	 * Runs after injection because it needs configurationBundle, the cluster configuration and the
	 * other injected beans. Every operation field is null until it finishes. Any exception,
	 * including the missing-bucket check below, is rethrown as CouchbaseAggregateException, so a
	 * bad configuration fails bean creation instead of leaving a half-built provider.
	 */
	@PostConstruct
	public void initOperations() 
	{
		try
		{
			// The provider name chosen at construction selects which configuration entry supplies
			// the bucket, retry, serialization and properties used below.
			CouchbaseProviderConfiguration couchbaseProviderConfiguration = getConfigurationBundle().getProviderConfiguration(getProviderName());
			if ( null == client )
			{
				// Only reached when no client was injected through the constructor, or after close
				// has nulled it.
				client = new CouchbaseClient( couchbaseClusterConfiguration, couchbaseProviderConfiguration );
			}

			// Guards against a client that exists but failed to open its bucket; every key-value
			// operation below depends on that bucket.
			if ( null == client.getBucket() )
			{
				throw new RuntimeException("Bad initialization of Bucket bucketName:"+couchbaseProviderConfiguration.getBucketName());
			}

			// Cached so logging and getKeyspacePath do not re-read the configuration.
			bucketName = couchbaseProviderConfiguration.getBucketName();
	
			retryStrategy = couchbaseProviderConfiguration.getRetry();
	
			// The wrapper builds both the main mapper and the sub-document mapper from the same
			// serialization settings.
			mapper = new ObjectMapperWrapper( couchbaseProviderConfiguration.getSerialization() );
	
			providerProperties = couchbaseProviderConfiguration.getProp();
	
			// One logging configuration instance is shared by util and by both field bundles, so
			// all operations log under the same enabled flag and operation list.
			DBLoggingConfiguration djcc = new DBLoggingConfiguration(couchbaseEnabled,couchbaseMonitoringOperations.getOperations());		
			util = new LoggingUtil(djcc);
			
			// The key-value field bundle uses the main mapper; every key-value and N1QL operation
			// object created below shares it.
			CouchbaseAsyncOperationFields couchbaseFields = new CouchbaseAsyncOperationFields( client, retryStrategy, mapper.getMapper(), providerProperties , dataConsistencyConfigurationBundle , false , djcc, 
					iPopulateDescendantCas, couchbaseProviderConfiguration, msbWrapperSecurity );
	
			deleteAsyncOperation = new DeleteAsyncOperation( couchbaseFields );
			deleteByKeyAsyncOperation = new DeleteByKeyAsyncOperation( couchbaseFields );

			// Either implementation satisfies IGetBatchOperation, so get, getTrx, getRawObjectList
			// and transformJsonToDto do not depend on which one is chosen.
			getOperation = couchbaseClientConfiguration.shouldUseReactiveClient()?new GetReactiveOperation( couchbaseFields ):new GetAsyncOperation( couchbaseFields );

			getLockedAsyncOperation = new GetLockedAsyncOperation( couchbaseFields );
			insertAsyncOperation = new InsertAsyncOperation( couchbaseFields );
			updateAsyncOperation = new UpdateAsyncOperation( couchbaseFields );
			upsertAsyncOperation = new UpsertAsyncOperation( couchbaseFields );
			unlockAsyncOperation = new UnlockAsyncOperation( couchbaseFields );
			n1qlAsyncOperation = new CouchbaseAsyncN1qlOperation( couchbaseFields );
	
			// The second field bundle is identical to the first except for this sub-document
			// mapper; only the sub-document lookup, the sub-document mutate and the id generator
			// use it.
			ObjectMapper objectSubDocMapper = mapper.getSubDocMapper();
			CouchbaseAsyncOperationFields couchbaseFieldsSubDoc  = new CouchbaseAsyncOperationFields( client, retryStrategy, objectSubDocMapper, providerProperties , dataConsistencyConfigurationBundle , false, djcc, 
					iPopulateDescendantCas, couchbaseProviderConfiguration, msbWrapperSecurity );
	
	
			subDocAsyncLookupOperation = new CouchbaseAsyncSubDocLookupOperation( couchbaseFieldsSubDoc );
	
			// The mutate operation is given the lookup operation, so the lookup must be
			// constructed first.
			subDocAsyncMutateOperation = new CouchbaseAsyncSubDocMutateOperation( couchbaseFieldsSubDoc , subDocAsyncLookupOperation);
			
	
			idGenerator = couchbaseIdGeneratorFactory.create(couchbaseFieldsSubDoc);
		}
		catch(Exception e)
		{
			// Wrapping keeps the original exception as the cause while giving callers the same
			// aggregate type the data methods throw.
			throw new CouchbaseAggregateException(e);
		}
	}

	/**
	 * Nulls the field after closing, so a second call does nothing. After close, getClient returns
	 * null, and initOperations would build a fresh client if it ran again.
	 */
	@PreDestroy
	public void close()
	{
		if ( null != client )
		{
			client.close();
			client = null;
		}
	}
	
	/**
	 * Key into configurationBundle; it determines bucket, scope and collection for this instance.
	 */
	private String providerName;
	
	/**
	 * Null until initOperations runs; it appears in every log entry.
	 */
	private String bucketName; 
	
	/**
	 * Lazily filled by getKeyspacePath; volatile so a value written by one thread is seen by
	 * others without locking.
	 */
	private volatile String keyspacePath;

	// Bucket Operations
	
	private UpsertAsyncOperation upsertAsyncOperation;
	/**
	 * Each operation field is assigned once in initOperations and reused by all calls.
	 */
	private InsertAsyncOperation insertAsyncOperation;
	private UpdateAsyncOperation updateAsyncOperation;
	/**
	 * Typed by interface because initOperations installs either the reactive or the async get
	 * implementation.
	 */
	private IGetBatchOperation getOperation;
	private DeleteAsyncOperation deleteAsyncOperation;	
	private DeleteByKeyAsyncOperation deleteByKeyAsyncOperation;
	private GetLockedAsyncOperation getLockedAsyncOperation;
	private UnlockAsyncOperation unlockAsyncOperation;
	
	private CouchbaseAsyncN1qlOperation n1qlAsyncOperation;
	
	/**
	 * Serves partial-key gets, path-based gets and getSubDocLookupOperation, and is also the
	 * lookup passed into the mutate operation.
	 */
	private CouchbaseAsyncSubDocLookupOperation subDocAsyncLookupOperation;
	
	/**
	 * Serves every sub-document insert, update, delete and direct mutate.
	 */
	private CouchbaseAsyncSubDocMutateOperation subDocAsyncMutateOperation;

	/**
	 * Created from the sub-document field bundle; exposed only through getIdGenerator.
	 */
	private IObjectIDGenerator idGenerator;
	
	/**
	 * Either supplied by a constructor or built in initOperations; close sets it back to null.
	 */
	private CouchbaseClient client;
	
	private ICouchbaseRetryStrategy retryStrategy;
	
	private ObjectMapperWrapper mapper;
	
	private ICouchbaseProviderProperties providerProperties;
	
	/**
	 * Optional; stays null with the one- and two-argument constructors, and is passed as-is into
	 * both field bundles.
	 */
	private IPopulateDescendantCas iPopulateDescendantCas;

	/**
	 * Built in initOperations; every logging finally block dereferences it.
	 */
	private LoggingUtil util;

	/**
	 * Hands the current method execution and its arguments to the idempotency aspect.
	 */
	private void notifyIdempotencyAspect( JoinPoint.StaticPart staticPart, Object... args )
	{
		// The running provider serves as both the executing object and the target of the join
		// point, and args are stored in the order given by the caller.
		JoinPoint point = Factory.makeJP( staticPart, this, this, args );
		// aspectOf returns the aspect's instance; the built join point goes to its
		// updateIdempotencyKeeper. This happens before the method does any work, so the aspect
		// sees the call even if the operation then fails.
		CouchbaseAsyncIdempotencyAspect.aspectOf().updateIdempotencyKeeper( point );
	}

	/**
	 * Returns null before initOperations has run.
	 */
	@Override
	public String getBucketName()
	{
	    return bucketName;
	}
	
	@Override
	public ICouchbaseEnvironment getCouchbaseClusterConfiguration()
	{
		return couchbaseClusterConfiguration;
	}

	public void afterPropertiesSet() throws Exception {}

	/**
	 * Insert raw object list to the DB
	 * @param rawObjects Json Objects.
	 * @return Json objects that created in the DB (contain defaults).
	 */
    @Override
	public Collection<JsonObject> insertRawObjectList(Collection<JsonObject> rawObjects)
    {
        // Notification happens before updateBucketExpiration, so the aspect receives the objects
        // before their expiry field is added.
        notifyIdempotencyAspect(INSERT_RAW_OBJECT_LIST_JP, rawObjects);
		// Adds the expiry field in place on the caller's JsonObjects before they are written, so
		// the stored documents carry the configured expiration.
		updateBucketExpiration(rawObjects);
		// Raw objects skip DTO conversion and the root/partial checks and go straight to the
		// insert batch with a fresh ExecuteWrapper.
		return insertAsyncOperation.executeBatch(rawObjects,new ExecuteWrapper());		
	}

	/**
	 * Delegates through insert(Collection) and then insertTrx, so one call notifies the aspect
	 * three times with three descriptors. It returns the first result, or null if the batch
	 * returned nothing.
	 */
	@Override
	public IBaseCouchbaseDTO insert( IBaseCouchbaseDTO object )
	{
        notifyIdempotencyAspect(INSERT_JP, object);
		List<? extends IBaseCouchbaseDTO> results = insert( Arrays.asList( object ) );
		return ((results == null || results.isEmpty()) ? null : results.get( 0 ));
	}
	
	/**
	 * Same as insert(object) but uses the caller's ExecuteWrapper; returns the first result or
	 * null.
	 */
	@Override
	public IBaseCouchbaseDTO insertTrx( IBaseCouchbaseDTO object, ExecuteWrapper executeWrapper )
	{
        notifyIdempotencyAspect(INSERT_TRX_JP, object, executeWrapper);
		List<? extends IBaseCouchbaseDTO> results = insertTrx( Arrays.asList( object ), executeWrapper );
		return ((results == null || results.isEmpty()) ? null : results.get( 0 ));
	}

	
	/**
	 * Converts all DTOs to JSON, inserts them as one batch, then converts the returned documents
	 * back. transformJsonToDto also receives the original objects alongside the returned
	 * documents.
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> insertTrx( Collection<? extends IBaseCouchbaseDTO> objects, ExecuteWrapper executeWrapper )
	{
        notifyIdempotencyAspect(INSERT_TRX_COLLECTION_JP, objects, executeWrapper);
		// Timing starts after the notification, so the logged duration excludes the aspect's work.
		long startTime = System.currentTimeMillis();
		try
		{ 
			// Validation runs before any conversion or write, so one partial DTO aborts the whole
			// batch with nothing inserted. The operation name in the error reads insert(...) even
			// when reached through insertTrx.
			ensureNoPartialDtos( objects, "insert(Collection<? extends IBaseCouchbaseDTO> objects)" );
			// The boolean is true here, as for update and upsert; delete and unlock pass false.
			List<JsonObject> documents = insertAsyncOperation.transformDtotoJson( objects, true );
			List<JsonObject> returnDocuments = insertAsyncOperation.executeBatch( documents, executeWrapper );
			return insertAsyncOperation.transformJsonToDto( returnDocuments, objects );
		}
		finally {
            // Runs on success and failure alike and logs the number of objects requested, not the
            // number inserted.
            util.log(new DBL("b", objects.size(), (System.currentTimeMillis() - startTime), bucketName, null, null));
        }
	}

	
	/**
	 * Execute Insert committed Object(s)
	 * insert do not allow to insert partial objects (instance of IBaseSubCouchbaseDTO or objects that have composite keys)
	 * @param objects Objects to insert into the DB
	 * @return Objects that insert into the DB (contain defaults).
	 */
    @Override
	public List<? extends IBaseCouchbaseDTO> insert( Collection<? extends IBaseCouchbaseDTO> objects )
    {
        // Uses a fresh ExecuteWrapper, which every non-wrapper overload in this class does.
        notifyIdempotencyAspect(INSERT_COLLECTION_JP, objects);
		return insertTrx( objects, new ExecuteWrapper());
	}

	
	/**
	 * DO NOT USE unless you know what you are doing!!!
	 * Insert sub partial object into an existing document, perform insert on the sub document in the root document.
	 * @param partialObject the partial object to insert
	 * @param jsonPath the json path where to insert the partialObject in the root document
	 * @return Object instance 
	 */
	@Override
	public IBaseCouchbaseDTO insertSubDocAt( IBaseCouchbaseDTO partialObject,String jsonPath)
	{
        // A one-entry LinkedHashMap adapts the single object to the map-based API, which then
        // defaults to ArraySubDocOperation.APPEND. CollectionUtils.isEmpty treats both null and
        // empty results as no result.
        notifyIdempotencyAspect(INSERT_SUB_DOC_AT_JP, partialObject, jsonPath);
		LinkedHashMap<IBaseCouchbaseDTO,String> partialObjectToJsonPathMap = new LinkedHashMap<>();
		partialObjectToJsonPathMap.put( partialObject, jsonPath );
		List<? extends IBaseCouchbaseDTO> results = insertSubDocColAt( partialObjectToJsonPathMap );
		return ((!CollectionUtils.isEmpty( results )) ? results.get( 0 ) : null);
	}

	/**
	 * DO NOT USE unless you know what you are doing!!!
	 * Insert sub partial object into an existing document, perform insert on the sub document in the root document.
	 * @param partialObject the partial object to insert
	 * @param jsonPath the json path where to insert the partialObject in the root document
	 * @param arraySubDocOperation - insert operation to perform on the array - insert into the first position, last position or at given index
	 * @return Object instance 
	 */
	@Override
	public IBaseCouchbaseDTO insertSubDocArrAt( IBaseCouchbaseDTO partialObject, String jsonPath, ArraySubDocOperation arraySubDocOperation )
	{
        // Same adaptation as insertSubDocAt, but the caller chooses the array operation instead of
        // the APPEND default.
        notifyIdempotencyAspect(INSERT_SUB_DOC_ARR_AT_JP, partialObject, jsonPath, arraySubDocOperation);
		LinkedHashMap<IBaseCouchbaseDTO,String> partialObjectToJsonPathMap = new LinkedHashMap<>();
		partialObjectToJsonPathMap.put( partialObject, jsonPath );
		List<? extends IBaseCouchbaseDTO> results = insertSubDocColAt( partialObjectToJsonPathMap, arraySubDocOperation );
		return ((!CollectionUtils.isEmpty( results )) ? results.get( 0 ) : null);
	}

    /**
     * DO NOT USE unless you know what you are doing!!!
     * Insert sub partial object into an existing document, perform insert on the sub document in the root document.
     * @param partialObjectToJsonPathMap The sub partial object to insert, with the json path.
     * @return Partial objects that created in the DB (id and version).
     */
    @Override
    public List<? extends IBaseCouchbaseDTO> insertSubDocColAt(LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap) {
        // Fixes the array operation to APPEND, then continues through the overload that adds a
        // fresh ExecuteWrapper.
        notifyIdempotencyAspect(INSERT_SUB_DOC_COL_AT_JP, partialObjectToJsonPathMap);
        return insertSubDocColAt( partialObjectToJsonPathMap, ArraySubDocOperation.APPEND );
    }    
    
    /**
     * DO NOT USE unless you know what you are doing!!!
     * Insert sub partial object into an existing document, perform insert on the sub document in the root document.
     * @param partialObjectToJsonPathMap The sub partial object to insert, with the json path.
     * @param arraySubDocOperation arrayOperation to do
     * @return Partial objects that created in the DB (id and version).
     */
    @Override
    public List<? extends IBaseCouchbaseDTO> insertSubDocColAt(LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap, ArraySubDocOperation arraySubDocOperation)
    {
        // Adds a fresh ExecuteWrapper and moves on to the wrapper overload that does the actual
        // insert.
        notifyIdempotencyAspect(INSERT_SUB_DOC_COL_AT_OPERATION_JP, partialObjectToJsonPathMap, arraySubDocOperation);
        return insertSubDocColAt( partialObjectToJsonPathMap, arraySubDocOperation, new ExecuteWrapper() );
    }	
    
    
    /**
     * DO NOT USE unless you know what you are doing!!!
     * Insert sub partial object into an existing document, perform insert on the sub document in the root document.
     * @param partialObjectToJsonPathMap The sub partial object to insert, with the json path.
     * @param arraySubDocOperation arrayOperation to do
     * @return Partial objects that created in the DB (only id and version).
     */
    @Override
    public List<? extends IBaseCouchbaseDTO> insertSubDocColAt(LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap,
    		ArraySubDocOperation arraySubDocOperation, ExecuteWrapper executeWrapper)
    {
        // Every key of the map must classify as a partial DTO. Each is inserted at its mapped JSON
        // path inside its root document, using the given array operation and wrapper.
        notifyIdempotencyAspect(INSERT_SUB_DOC_COL_AT_OPERATION_WRAPPER_JP, partialObjectToJsonPathMap, arraySubDocOperation, executeWrapper);
		long startTime = System.currentTimeMillis();
		try
		{ 
			// Fails with one cause per root DTO before anything is written; the classification
			// rules are those in foundPartialDocumentParameters.
			ensureNoRootDtos( partialObjectToJsonPathMap.keySet(), "insertSubDocColAt" );
			List<JsonObject> returnDocuments = subDocAsyncMutateOperation.insertUnderRootDocument( partialObjectToJsonPathMap, arraySubDocOperation, executeWrapper );
			// The LinkedHashMap's key set keeps insertion order, which is the order the DTOs are
			// paired with the returned documents.
			return subDocAsyncMutateOperation.transformJsonToDto( returnDocuments, partialObjectToJsonPathMap .keySet() );
		}
		finally {
            // Logs the number of map entries requested, whether or not the insert succeeded.
            util.log(new DBL("d", partialObjectToJsonPathMap.size(), (System.currentTimeMillis() - startTime), bucketName, null, null));
        }
	}

	/**
	 * Insert sub partial object into an existing document, under the partial document with the given key.
	 * @param partialObject the partial object to insert
	 * @param jsonPath the json path where to insert the partialObject
	 * @param parentObjectKey key of the parent partial document
	 * @return Object instance
	 */
	@Override
	public IBaseCouchbaseDTO insertSubDocAt( IBaseCouchbaseDTO partialObject, String jsonPath, IComplexKey parentObjectKey )
	{
        // Single-object form of the parent-key insert; it goes through the map overload and then
        // the wrapper overload, returning the first result or null.
        notifyIdempotencyAspect(INSERT_SUB_DOC_AT_PARENT_KEY_JP, partialObject, jsonPath, parentObjectKey);
		LinkedHashMap<IBaseCouchbaseDTO,String> partialObjectToJsonPathMap = new LinkedHashMap<>();
		partialObjectToJsonPathMap.put( partialObject, jsonPath );
		List<? extends IBaseCouchbaseDTO> results = insertSubDocColAt( partialObjectToJsonPathMap, parentObjectKey );
		return ((results == null || results.isEmpty()) ? null : results.get( 0 ));
	}
	
	/**
	 * Insert sub partial object into an existing document, perform insert the sub document
	 * @param partialObjectToJsonPathMap The sub partial object to insert, with the json path.
	 * @param parentObjectKey key of the parent partial document
	 * @return Partial objects that created in the DB (only id and version).
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> insertSubDocColAt( LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap, IComplexKey parentObjectKey )
	{
        // Adds a fresh ExecuteWrapper; the parent partial document is located by its complex key.
        notifyIdempotencyAspect(INSERT_SUB_DOC_COL_AT_PARENT_KEY_JP, partialObjectToJsonPathMap, parentObjectKey);
		return insertSubDocColAt( partialObjectToJsonPathMap, parentObjectKey, new ExecuteWrapper() );
	}

	@Override
	public List<? extends IBaseCouchbaseDTO> insertSubDocColAt( LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap, IBaseSubCouchbaseDTO baseSubCouchbaseDTO  )
	{
        // Same as the parent-key overload, but the parent is identified by a partial DTO instead
        // of by a key.
        notifyIdempotencyAspect(INSERT_SUB_DOC_COL_AT_SUB_DTO_JP, partialObjectToJsonPathMap, baseSubCouchbaseDTO);
		return insertSubDocColAt( partialObjectToJsonPathMap, baseSubCouchbaseDTO, new ExecuteWrapper() );
	}

	/**
	 * Insert sub partial object into an existing document, perform insert the sub document
	 * @param partialObjectToJsonPathMap The sub partial object to insert, with the json path.
	 * @param parentObjectKey key of the parent partial document
	 * @param executeWrapper either single operation execute or mutation operation
	 * @return Partial objects that created in the DB (only id and version).
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> insertSubDocColAt( LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap, IComplexKey parentObjectKey, ExecuteWrapper executeWrapper )
	{
        // Places the partial objects beneath an existing partial document identified by
        // parentObjectKey rather than directly in the root document.
        notifyIdempotencyAspect(INSERT_SUB_DOC_COL_AT_PARENT_KEY_WRAPPER_JP, partialObjectToJsonPathMap, parentObjectKey, executeWrapper);
		long startTime = System.currentTimeMillis();
		try
		{ 
			ensureNoRootDtos( partialObjectToJsonPathMap.keySet(), "insertSubDocColAt" );
			List<JsonObject> returnDocuments = subDocAsyncMutateOperation.insertUnderPartialDocument( partialObjectToJsonPathMap, parentObjectKey, executeWrapper );
			return subDocAsyncMutateOperation.transformJsonToDto( returnDocuments, partialObjectToJsonPathMap.keySet() );
		}
		finally 
		{
			// The null check keeps logging from throwing when no parent key was given; the key
			// string is logged only when present.
			if (parentObjectKey != null)
			{
				util.log( new DBL("f", partialObjectToJsonPathMap.size(), (System.currentTimeMillis() - startTime), bucketName, (parentObjectKey.getKeyString()),null));
			}
			else
			{
				util.log( new DBL("f", partialObjectToJsonPathMap.size(), (System.currentTimeMillis() - startTime), bucketName,null,null));
			}
		}
	}


	/**
	 * Insert sub partial object into an existing document, perform insert the sub document
	 * @param partialObjectToJsonPathMap The sub partial object to insert, with the json path.
	 * @param baseSubCouchbaseDTO the parent partial document
	 * @param executeWrapper either single operation execute or mutation operation
	 * @return Partial objects that created in the DB (only id and version).
	 */
	public List<? extends IBaseCouchbaseDTO> insertSubDocColAt( LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap, IBaseSubCouchbaseDTO baseSubCouchbaseDTO, ExecuteWrapper executeWrapper )
	{
        // Same flow as the parent-key form, but insertUnderPartialDocument receives the parent
        // partial DTO itself.
        notifyIdempotencyAspect(INSERT_SUB_DOC_COL_AT_SUB_DTO_WRAPPER_JP, partialObjectToJsonPathMap, baseSubCouchbaseDTO, executeWrapper);
		long startTime = System.currentTimeMillis();
		try
		{ 
			ensureNoRootDtos( partialObjectToJsonPathMap.keySet(), "insertSubDocColAt" );
			List<JsonObject> returnDocuments = subDocAsyncMutateOperation.insertUnderPartialDocument( partialObjectToJsonPathMap, baseSubCouchbaseDTO, executeWrapper );
			return subDocAsyncMutateOperation.transformJsonToDto( returnDocuments, partialObjectToJsonPathMap.keySet() );
		}
		finally 
		{
			if (baseSubCouchbaseDTO != null)
			{
				// The parent DTO's id, not a key string, is what gets logged here.
				util.log( new DBL("f", partialObjectToJsonPathMap.size(), (System.currentTimeMillis() - startTime), bucketName, (baseSubCouchbaseDTO.getId()),null));
			}
			else
			{
				util.log( new DBL("f", partialObjectToJsonPathMap.size(), (System.currentTimeMillis() - startTime), bucketName, null,null));
			}
		}
	}

	/**
	 * Execute Update committed Object(s) using optimistic lock by version. 
	 * @param object Object to update in the DB 
	 * @return Objects that updated in the DB (contain updated attributes).
	 */
	@Override
	public IBaseCouchbaseDTO update(IBaseCouchbaseDTO object) 
	{
	    // Routes through update(Collection) to updateTrx with a fresh ExecuteWrapper; returns the
	    // first result or null.
	    notifyIdempotencyAspect(UPDATE_JP, object);
		List<? extends IBaseCouchbaseDTO> results = update( Arrays.asList( object ) );

		return ((results == null || results.isEmpty()) ? null : results.get( 0 ));
	}
	
	@Override
	public IBaseCouchbaseDTO update( IBaseCouchbaseDTO object, ExecuteWrapper executeWrapper )
	{
	    // Skips update(Collection) and calls updateTrx directly with the caller's wrapper.
	    notifyIdempotencyAspect(UPDATE_WRAPPER_JP, object, executeWrapper);
		List<? extends IBaseCouchbaseDTO> results = updateTrx( Arrays.asList( object ), executeWrapper );

		return ((results == null || results.isEmpty()) ? null : results.get( 0 ));
	}

	@Override
	public IBaseCouchbaseDTO updateTrx( IBaseCouchbaseDTO object, ExecuteWrapper executeWrapper )
	{
	    // Identical in behaviour to update(object, executeWrapper) apart from the descriptor it
	    // reports to the aspect.
	    notifyIdempotencyAspect(UPDATE_TRX_JP, object, executeWrapper);
		List<? extends IBaseCouchbaseDTO> results = updateTrx( Arrays.asList( object ), executeWrapper );

		return ((results == null || results.isEmpty()) ? null : results.get( 0 ));
	}

	/**
	 * Passes the root key, the caller's CAS value and the raw sub-document operations straight to
	 * the mutate operation, with no DTO conversion or root/partial checks. Logged with a count of
	 * 1 and the root key.
	 */
	@Override
	public List<SubDocOperationResult<MutateInResult>> directSubDocMutate( String rootKey, long cas, List<SubDocData> lstSubDocData, ExecuteWrapper executeWrapper )
	{
		long startTime = System.currentTimeMillis();
	    try
	    {
			return subDocAsyncMutateOperation.getDirectSubDocMutates( rootKey, cas, lstSubDocData, executeWrapper );
	    }
		finally 
		{
			util.log(new DBL("zz",1, (System.currentTimeMillis() - startTime), bucketName, rootKey,null));
		}
	}
	

	/**
	 * Execute Update committed Object(s) using optimistic lock by version. 
	 * @param objects Objects to update in the DB 
	 * @return Objects that updated in the DB (contain updated attributes).
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> updateTrx( Collection<? extends IBaseCouchbaseDTO> objects, ExecuteWrapper executeWrapper )
	{
	    // Accepts a mix of root and partial DTOs. Partials are updated through the sub-document
	    // path and roots through the key-value path, and both result sets go into one list.
	    notifyIdempotencyAspect(UPDATE_TRX_COLLECTION_JP, objects, executeWrapper);
		long startTime = System.currentTimeMillis();
		// Declared outside the try so the finally block can log whatever keys were gathered before
		// a failure.
		List<String> keys = new ArrayList<>();
		try 
		{
			List<IBaseCouchbaseDTO> rootObjects= new ArrayList<>();
			List<IBaseCouchbaseDTO> partialObjects= new ArrayList<>();
			
			// Splits into two lists that keep the input order. For example, [rootA, partialB,
			// rootC] gives roots [rootA, rootC] and partials [partialB].
			foundPartialDocumentParameters( objects, rootObjects, partialObjects );
			List<IBaseCouchbaseDTO> resultDtos = new ArrayList<>();
			
			// Partials are processed first, so their results come before root results. For [rootA,
			// partialB], the returned list is [B', A'] regardless of input order.
			if ( !partialObjects.isEmpty() )
			{
				// Partial keys are taken from the DTOs' document ids, while root keys below are
				// taken from the converted JSON.
				keys.addAll( partialObjects.stream().map( s -> s.getDocumentId() ).collect( Collectors.toList() ) );
				List<JsonObject> returnPartialDocuments = subDocAsyncMutateOperation.update( partialObjects , executeWrapper);
				List<? extends IBaseCouchbaseDTO> returnPartialDtos = subDocAsyncMutateOperation.transformJsonToDto(returnPartialDocuments , partialObjects);
				for (IBaseCouchbaseDTO dto : returnPartialDtos)
				{
					resultDtos.add(dto);
				}
			}
	
			if ( !rootObjects.isEmpty() )
			{
				List<JsonObject> newRootDocuments = updateAsyncOperation.transformDtotoJson(rootObjects, true);
				// Keys are collected before the batch runs, so a failing batch still logs every
				// root key it attempted.
				keys.addAll( newRootDocuments.stream().map( s -> updateAsyncOperation.getDocumentId( s ) ).collect( Collectors.toList() ) );
				List<JsonObject> returnRootDocuments = updateAsyncOperation.executeBatch(newRootDocuments, executeWrapper);
				List<? extends IBaseCouchbaseDTO> returnRootDtos;
				// With the flag off, new DTOs are built from the returned documents. With it on,
				// setInfoOnDto writes the returned information onto the caller's root objects, and
				// those same instances are returned.
				if(!this.serializationPerfFix){
					returnRootDtos = updateAsyncOperation.transformJsonToDto(returnRootDocuments , rootObjects);
					for (IBaseCouchbaseDTO dto : returnRootDtos)
					{
						resultDtos.add(dto);
					}
				}else{
					updateAsyncOperation.setInfoOnDto(returnRootDocuments , rootObjects);
					resultDtos.addAll(rootObjects);
				}
			}
			
			return resultDtos;
		}
		finally 
		{
            // Logs the input size and the collected key list, including partial keys added before
            // any failure.
            util.log(
					new DBL("i", objects.size(), (System.currentTimeMillis() - startTime), bucketName,
							keys.toString(), null));
		}
	}

	/**
	 * Execute Update committed Object(s) using optimistic lock by version. 
	 * @param objects Objects to update in the DB 
	 * @return Objects that updated in the DB (contain updated attributes).
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> update( Collection<? extends IBaseCouchbaseDTO> objects, ExecuteWrapper executeWrapper )
	{
		// Only adds a notification with its own descriptor before delegating to updateTrx
		// unchanged.
		notifyIdempotencyAspect(UPDATE_COLLECTION_WRAPPER_JP, objects, executeWrapper);
		return updateTrx(objects, executeWrapper);
	}
	
	/**
	 * Execute Update committed Object(s) using optimistic lock by version. 
	 * @param objects List of objects to update in the DB
	 * @return Objects that updated in the DB (contain updated attributes).
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> update( Collection<? extends IBaseCouchbaseDTO> objects )
	{
	    // Uses a fresh ExecuteWrapper and reports UPDATE_COLLECTION_JP before updateTrx reports
	    // its own descriptor.
	    notifyIdempotencyAspect(UPDATE_COLLECTION_JP, objects);
		return updateTrx( objects, new ExecuteWrapper());
	}

	/**
	 * Updates sub documents in the DB.
	 * @param partialDocuments sub document updates to apply
	 * @param executeWrapper either single operation execute or mutation operation
	 * @return result per updated key
	 */
	@Override
	public Map<IKey,String> updateSubDocCollAt( List<SubDocUpdate> partialDocuments , ExecuteWrapper executeWrapper )
	{
	    // Sends the sub-document updates as given to the mutate operation and returns its map of
	    // key to result string without conversion.
	    notifyIdempotencyAspect(UPDATE_SUB_DOC_COLL_AT_JP, partialDocuments, executeWrapper);
		long startTime = System.currentTimeMillis();
		try
		{
			return subDocAsyncMutateOperation.updateSubDocuments( partialDocuments ,executeWrapper);
		}
		finally {
            util.log(new DBL("f", partialDocuments.size(), (System.currentTimeMillis() - startTime), bucketName, null,null));
        }
	}

	/**
	 * Remove old committed Object(s) by a list of objects using the following fields: id 
	 * @param object Object to delete from the DB 
	 * @return Objects that deleted from the DB ( will contain all the object fields ).
	 */
	@Override
	public IBaseCouchbaseDTO delete( IBaseCouchbaseDTO object )
	{
	    // Goes through deleteTrx(object, wrapper) and then deleteTrx(Collection, wrapper) with a
	    // fresh ExecuteWrapper.
	    notifyIdempotencyAspect(DELETE_JP, object);
		return deleteTrx(object, new ExecuteWrapper());
	}
	
	@Override
	public IBaseCouchbaseDTO deleteTrx( IBaseCouchbaseDTO object , ExecuteWrapper executeWrapper)
	{
	    notifyIdempotencyAspect(DELETE_TRX_JP, object, executeWrapper);
		// Returns the first entry of the collection result, or null. Because only partial deletes
		// produce entries, deleting a root DTO returns null.
		List<? extends IBaseCouchbaseDTO> results = deleteTrx( Arrays.asList( object ), executeWrapper );

		return ((results == null || results.isEmpty()) ? null : results.get( 0 ));
	}
	
	/**
	 * Remove old committed Object(s) by a list of objects using the following fields: id 
	 * @param objects List Object to delete from the DB 
	 * @return Objects that deleted from the DB ( will contain all the object fields ).
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> delete( Collection<? extends IBaseCouchbaseDTO> objects)
	{
	    // Fresh ExecuteWrapper, same splitting and result rules as deleteTrx.
	    notifyIdempotencyAspect(DELETE_COLLECTION_JP, objects);
	    return deleteTrx( objects, new ExecuteWrapper() );
	}
	
	/**
	 * Remove old committed Object(s) by a list of objects using the following fields: id 
	 * @param objects List Object to delete from the DB 
	 * @return Objects that deleted from the DB ( will contain all the object fields ).
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> deleteTrx( Collection<? extends IBaseCouchbaseDTO> objects ,ExecuteWrapper executeWrapper)
	{
	    // Splits the input like updateTrx. Partials are removed through the sub-document path
	    // first, then roots through the key-value delete batch.
	    notifyIdempotencyAspect(DELETE_TRX_COLLECTION_JP, objects, executeWrapper);
		long startTime = System.currentTimeMillis();
		List<String> keys = new ArrayList<>();
		try 
		{
			List<IBaseCouchbaseDTO> rootObjects= new ArrayList<>();
			List<IBaseCouchbaseDTO> partialObjects= new ArrayList<>();
			
			foundPartialDocumentParameters(objects, rootObjects, partialObjects);
			
			// Only filled by the sub-document delete; the root delete batch's result is not kept.
			// A call with only root DTOs returns an empty list, and one with [rootA, partialB]
			// returns only B's result.
			List<IBaseCouchbaseDTO> returnObjects = new ArrayList<>();
			
			if ( !partialObjects.isEmpty() )
			{
				keys.addAll( partialObjects.stream().map( s -> s.getDocumentId() ).collect( Collectors.toList() ) );
				returnObjects.addAll( subDocAsyncMutateOperation.delete( partialObjects ,executeWrapper ) );
			}
	
			if ( !rootObjects.isEmpty() )
			{
				// The boolean is false here, as for unlock.
				List<JsonObject> documents = deleteAsyncOperation.transformDtotoJson(rootObjects, false);
				keys.addAll( documents.stream().map( s -> deleteAsyncOperation.getDocumentId( s ) ).collect( Collectors.toList() ) );
				deleteAsyncOperation.executeBatch(documents,executeWrapper);
			}
			return returnObjects;
		}
		finally 
		{
			// Logs the requested count and every key reached before any failure.
			util.log( new DBL("k", objects.size(), (System.currentTimeMillis() - startTime), bucketName, keys.toString(),null));
		}
	}


	/**
	 * Upsert committed Object: insert a new object to the DB, or replace existing object in the DB with the same ID. 
	 * @param object Object to upsert in the DB 
	 */
	@Override
	public void upsert( IBaseCouchbaseDTO object )
	{
	    // Wraps the object in a list and uses the collection form; there is no return value.
	    notifyIdempotencyAspect(UPSERT_JP, object);
		upsert( Arrays.asList( object ) );
	}
	
	/**
	 * Upsert committed Object(s): insert a new object, or replace existing object in the DB with the same ID. 
	 * @param objects List of objects to upsert in the DB 
	 */
	@Override
	public void upsert( Collection<? extends IBaseCouchbaseDTO> objects)
	{
	    // Upserts root DTOs as one batch. It has no wrapper parameter and always runs with a fresh
	    // ExecuteWrapper.
	    notifyIdempotencyAspect(UPSERT_COLLECTION_JP, objects);
		long startTime = System.currentTimeMillis();
		List<String> keys = new ArrayList<>();
		try {

			// Any partial DTO aborts the call before conversion, with one cause per partial
			// object.
			ensureNoPartialDtos( objects, "upsert" );
			
			List<JsonObject> documents = upsertAsyncOperation.transformDtotoJson(objects, true);
			// Keys come from the converted JSON documents, so they match what is written.
			keys.addAll( documents.stream().map( s -> upsertAsyncOperation.getDocumentId( s ) ).collect( Collectors.toList() ) );
			upsertAsyncOperation.executeBatch(documents,new ExecuteWrapper());
		}
		finally 
		{
            util.log(new DBL("m", objects.size(), (System.currentTimeMillis() - startTime), bucketName, keys.toString(), null));
		}
	}

	/**
	 * Remove object from the DB by key. 
	 * @param key Object to delete from the DB 
	 */
	@Override
	public void deleteByKey( String key )
	{
	    // Discards the list returned by the collection form.
	    notifyIdempotencyAspect(DELETE_BY_KEY_JP, key);
		deleteByKey( Arrays.asList( key ) );
	}
    
	/**
	 * Remove object from the DB by key. 
	 * @param keys List of keys to delete from the DB 
	 */
	@Override
	@Deprecated
	public List<JsonObject> deleteByKey( Collection<String> keys)
	{	    
	    // Starts one async delete per key, then waits for all of them. A failed key becomes a
	    // Cause instead of stopping the others.
	    notifyIdempotencyAspect(DELETE_BY_KEY_COLLECTION_JP, keys);
		long startTime = System.currentTimeMillis();
		try {
			// Synchronized because exceptionally callbacks may complete on other threads while
			// this thread is still looping.
			List<CouchbaseAggregateException.Cause> failures= Collections.synchronizedList(new ArrayList<>());
			
			List<JsonObject> results = new ArrayList<> ();
			List <CompletableFuture<JsonObject>> futures = new ArrayList<> ();
			try {
				for ( String key : keys ) {
					CompletableFuture<JsonObject> completableFuture = deleteByKeyAsyncOperation.executeDelete(key)
					.exceptionally( t -> { 
						failures.add( new CouchbaseAggregateException.Cause( key , t ) ); 
						return null;
					});
					futures.add(completableFuture);
				}
				// join blocks until every delete finishes. Nulls from failed keys are filtered
				// out, so results contain only successful deletes.
				results.addAll(futures
						.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList()));
			}
			catch ( Exception e )
			{ 
				// Catches exceptions thrown outside the futures, such as executeDelete failing
				// synchronously. It is recorded as a cause without a key, and the remaining keys
				// in the loop are not started.
				failures.add( new CouchbaseAggregateException.Cause(e));
			}
			
	
			// Any failure throws, and the successful results are then discarded. For keys [a, b,
			// c] with b failing, a and c are still deleted, but the caller receives only an
			// exception holding b's cause.
			if ( !failures.isEmpty() )
			{
				throw new CouchbaseAggregateException( failures );
			}
			return results;
		}
		finally 
		{
            // Logs a count of 1 regardless of how many keys were given, with the full key list.
            util.log(new DBL("o", 1, (System.currentTimeMillis() - startTime), bucketName, keys.toString(), null));
		}
	}
	
	/**
	 * Flushes all documents from the bucket.
	 */
	@Override
	public void flush()
	{
		long startTime = System.currentTimeMillis();
		try {
			// Flushes the bucket the client opened through the cluster's bucket manager, allowing
			// up to one minute and using the provider's configured retry strategy.
			client.getCluster().buckets().flushBucket(client.getBucket().name(),FlushBucketOptions.flushBucketOptions().timeout(Duration.ofMinutes(1)).retryStrategy(retryStrategy.getRetryStrategy()));
		} 
		catch(BucketNotFlushableException ex) 
		{
			// The specific Couchbase exceptions are logged and rethrown unchanged, so callers can
			// still catch them by type.
			logger.error("The bucket is not configured as flushable!!!", ex);
			throw ex;
		} 
		catch(RequestCanceledException ex) 
		{
			logger.error("RequestCanceledException", ex);
			throw ex;
		} 
		catch(Exception ex) 
		{
			logger.error("flush",ex);
			// Any other exception reaches the caller wrapped in CouchbaseAggregateException.
			throw new CouchbaseAggregateException(ex);
		}
		finally
		{
            util.log(new DBL("aa",1, (System.currentTimeMillis() - startTime), bucketName,null,null) );
		}
	}

	/**
	 * Single-key convenience over the string-key batch; returns the first DTO or null.
	 */
	@Override
	public IBaseCouchbaseDTO get( String keyString, Class<? extends IBaseCouchbaseDTO> objectType )
	{
		List<? extends IBaseCouchbaseDTO> results = get( Arrays.asList( keyString ), objectType );
		return ((results == null || results.isEmpty()) ? null : results.get( 0 ));
	}
	
	/**
	 * Batch-reads documents by string keys with a fresh ExecuteWrapper and converts them to
	 * objectType. The log records the requested key count.
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> get( Collection<String> keyStrings, Class<? extends IBaseCouchbaseDTO> objectType )
	{
		long startTime = System.currentTimeMillis();
		try {
			List<JsonObject> documents = getOperation.executeBatch(keyStrings,new ExecuteWrapper());
			return getOperation.transformJsonToDto(documents, objectType);
		}
		finally 
		{
            util.log(new DBL("q", keyStrings.size(), (System.currentTimeMillis() - startTime), bucketName, keyStrings.toString(), null) );
		}
	}
	
	/**
	 * Same as the string-key get but runs under the caller's ExecuteWrapper.
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> getTrx( Collection<String> keyStrings, Class<? extends IBaseCouchbaseDTO> objectType, ExecuteWrapper executeWrapper )
	{
		long startTime = System.currentTimeMillis();
		try {
			List<JsonObject> documents = getOperation.executeBatch(keyStrings,executeWrapper);
			return getOperation.transformJsonToDto(documents, objectType);
		}
		finally 
		{
            util.log(new DBL("q", keyStrings.size(), (System.currentTimeMillis() - startTime), bucketName, keyStrings.toString(), null) );
		}
	}

	/**
	 * Goes through the List<IKey> overload, which handles both simple and complex keys.
	 */
	@Override
	public IBaseCouchbaseDTO get( IKey key, Class<? extends IBaseCouchbaseDTO> objectType )
	{
		List<? extends IBaseCouchbaseDTO> results = get( Arrays.asList( key ), objectType );

		return ((results == null || results.isEmpty()) ? null : results.get( 0 ));
	}
	
	/**
	 * Sorts keys into root key strings and partial complex keys. Roots are fetched by the
	 * string-key get, partials by sub-document lookup, and root results come first in the output.
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> get( List<IKey> keys, Class<? extends IBaseCouchbaseDTO> objectType )
	{
		long startTime = System.currentTimeMillis();
		List<String> allKeys = new ArrayList<>();
		try {
			List<String> rootKeyStrs= new ArrayList<>();
			List<IComplexKey> partialKeys= new ArrayList<>();
			
			// The two flags enforce that a single call uses one key kind only; acting-root complex
			// keys still count as complex.
			boolean hasSimpleKey = false;
			boolean hasComplexKey = false;
	
			for (IKey key : keys) {
				if (key instanceof IComplexKey)
				{
					hasComplexKey = true;
					IComplexKey keyIm = (IComplexKey)key;
					if ( keyIm.isActingRoot() )
					{
						rootKeyStrs.add( key.getKeyString() );
					}
					else
					{
						partialKeys.add( keyIm );
					}
				}
				else
				{
					hasSimpleKey = true;
					rootKeyStrs.add( key.getKeyString() );
				}
			}
	
			// A mix is rejected even when every key would go to the root path. For example,
			// [simpleKey, actingRootComplexKey] throws, although both end up in rootKeyStrs.
			if ( hasSimpleKey && hasComplexKey )
			{
				throw new CouchbaseAggregateException( "DTO Type " + objectType.getCanonicalName() + " can't have both SimpleKey and ComplexKey.", new ArrayList<CouchbaseAggregateException.Cause>() );
			}
	
			List<IBaseCouchbaseDTO> resultDtos = new ArrayList<>();
			
			// Calling get for root documents (simple key or complex key that acts as root document)
			if ( !rootKeyStrs.isEmpty() )
			{
				allKeys.addAll( rootKeyStrs );
				// Calls the Collection<String> overload, which writes its own log entry, so a root
				// lookup logs twice.
				List<? extends IBaseCouchbaseDTO> returnRootDtos = get( rootKeyStrs, objectType );
				for (IBaseCouchbaseDTO dto : returnRootDtos)
				{
					resultDtos.add( dto );
				}
			}
	
			// Calling get for partial documents.
			if ( !partialKeys.isEmpty() )
			{
				allKeys.addAll( partialKeys.stream().map( s -> s.getKeyString() ).collect( Collectors.toList() ) );
				// Partial keys are looked up inside their parent documents instead of by document
				// key.
				List<JsonObject> documents = subDocAsyncLookupOperation.get( partialKeys );
				List<? extends IBaseCouchbaseDTO> returnPartialDtos = subDocAsyncLookupOperation.transformJsonToDto( documents, objectType );
				for (IBaseCouchbaseDTO dto : returnPartialDtos)
				{
					resultDtos.add( dto );
				}
			}
			
			return resultDtos;
		}
		finally {
            // Logs the number of keys received and the key strings gathered for both paths.
            util.log(new DBL("w", keys.size(), (System.currentTimeMillis() - startTime), bucketName, allKeys.toString(), null));
        }
	
	}
	
	/**
	 * Single-path convenience; returns the first result or null.
	 */
	@Override
	public IBaseCouchbaseDTO get( IKey parentKey ,String jsonPath , Class<? extends IBaseCouchbaseDTO> objectType )
	{
		List<? extends IBaseCouchbaseDTO> results = get( parentKey, Arrays.asList( jsonPath ), objectType );

		return ((results == null || results.isEmpty()) ? null : results.get( 0 ));
	}
	

	/**
	 * Reads one or more JSON paths from the document identified by parentKey and converts each
	 * result to objectType.
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> get( IKey parentKey ,List<String> jsonPaths , Class<? extends IBaseCouchbaseDTO> objectType )
	{
		long startTime = System.currentTimeMillis();
		try {
			// The check is inside the try, so a null key still reaches the logging finally, which
			// handles null separately.
			if ( parentKey == null )
			{
				throw new CouchbaseAggregateException( "Null parent key for get operation.", new ArrayList<CouchbaseAggregateException.Cause>() );
			}
			List<JsonObject> documents = subDocAsyncLookupOperation.get( parentKey, jsonPaths);
			return subDocAsyncLookupOperation.transformJsonToDto( documents, objectType );
		}
		finally 
		{
			if ( parentKey == null )
			{
				util.log(new DBL("yy", 1, (System.currentTimeMillis() - startTime), bucketName, null, null ));
			}
			else
			{
				util.log(new DBL("yy", 1, (System.currentTimeMillis() - startTime), bucketName, (parentKey.getKeyString()), null ));
			}
		}
	}

	/**
	 * Single-key convenience; returns the first locked DTO or null.
	 */
	@Override
	public IBaseCouchbaseDTO getLocked( String key, Class<? extends IBaseCouchbaseDTO> objectType )
	{
		List<? extends IBaseCouchbaseDTO> results = getLocked( Arrays.asList( key ), objectType );
		return ((results == null || results.isEmpty()) ? null : results.get( 0 ));
	}
	
	/**
	 * Reads and locks documents by key with a fresh ExecuteWrapper; unlock releases them using the
	 * DTOs it returns.
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> getLocked( Collection<String> keys, Class<? extends IBaseCouchbaseDTO> objectType )
	{
		long startTime = System.currentTimeMillis();
		
		try {
			// Streams the batch result into a new List, because executeBatch's declared result is
			// a collection while transformJsonToDto needs a list.
			List<JsonObject> documents = getLockedAsyncOperation.executeBatch(keys,new ExecuteWrapper()).stream().collect(Collectors.toList());
			return getLockedAsyncOperation.transformJsonToDto(documents, objectType);
		}
		finally 
		{
			util.log(new DBL("ha", keys.size(), (System.currentTimeMillis() - startTime), bucketName, keys.toString(), null));
		}
	}
	
	/**
	 * Wraps the object in a list and delegates to the collection form.
	 */
	@Override
	public void unlock( IBaseCouchbaseDTO object )
	{
		unlock( Arrays.asList( object ) );
	}

	/**
	 * Converts the DTOs with the flag false, as delete does, and unlocks them as one batch; keys
	 * logged are taken from the converted JSON.
	 */
	@Override
	public void unlock( Collection<? extends IBaseCouchbaseDTO> objects )
	{
		long startTime = System.currentTimeMillis();
		List<String> keys = new ArrayList<>();
		try {
			List<JsonObject> documents = unlockAsyncOperation.transformDtotoJson(objects, false);
			keys.addAll( documents.stream().map( s -> unlockAsyncOperation.getDocumentId( s ) ).collect( Collectors.toList() ) );
			unlockAsyncOperation.executeBatch(documents,new ExecuteWrapper());
		}
		finally 
		{
            util.log(new DBL("hb", objects.size(), (System.currentTimeMillis() - startTime), bucketName, keys.toString(), null));
		}
	}
	
	/**
	 * Uses default QueryOptions.
	 */
	@Override
	public List<? extends Object> query( String statement, Class<? extends Object> objectType )
	{
		return query(statement, QueryOptions.queryOptions(), objectType);
	}

	/**
	 * Runs a N1QL statement and maps each JSON row to objectType; the statement text is logged
	 * instead of keys.
	 */
	@Override
	public List<? extends Object> query( String statement, QueryOptions queryOptions, Class<? extends Object> objectType)
	{
		long startTime = System.currentTimeMillis();
		try {
			List<JsonObject> objects = n1qlAsyncOperation.query( statement, queryOptions);
			return n1qlAsyncOperation.transformJsonObjToObj(objects, objectType);
		}
		finally 
		{
            util.log(new DBL("hc", 1, (System.currentTimeMillis() - startTime), bucketName, null,statement) );
		}
	}

	public IObjectIDGenerator getIdGenerator()
	{
		return idGenerator;
	}

	/**
	 * Runs deletes, then updates, then inserts, each through its own public method with a fresh
	 * ExecuteWrapper. A null collection is skipped, and an exception in one step stops the later
	 * steps.
	 */
	@Override
	public void mutate( String transcationId, Collection<? extends IBaseCouchbaseDTO> deletes, Collection<? extends IBaseCouchbaseDTO> updates, Collection<? extends IBaseCouchbaseDTO> inserts, boolean commit )
	{
	    notifyIdempotencyAspect(MUTATE_TRANSACTION_JP, transcationId, deletes, updates, inserts, commit);
		long startTime = System.currentTimeMillis();
		try {
			if ( null != deletes )
			{
				delete( deletes );
			}
	
			if ( null != updates )
			{
				update( updates );
			}
	
			if ( null != inserts )
			{
				insert( inserts );
			}
		}
		finally 
		{
			// Logs the total of all non-null collection sizes; for 2 deletes, null updates and 3
			// inserts the count is 5.
			util.log(new DBL("he", ( (deletes != null ? deletes.size():0) + (updates != null ? updates.size() : 0) + (inserts != null ? inserts.size() : 0) ), (System.currentTimeMillis() - startTime), bucketName, null,null));
		}
	}

	@Override
	public void mutate( Collection<? extends IBaseCouchbaseDTO> deletes, Collection<? extends IBaseCouchbaseDTO> updates, Collection<? extends IBaseCouchbaseDTO> inserts )
	{
	    notifyIdempotencyAspect(MUTATE_JP, deletes, updates, inserts);
		long startTime = System.currentTimeMillis();
		try {
			// A random UUID fills the transaction id and commit is always true. Both values reach
			// the aspect through the five-argument overload's notification.
			mutate( UUID.randomUUID().toString(), deletes, updates, inserts, true ); 
		}
		finally 
		{
            // Logs with the same code and count as the overload it calls, so one call produces two
            // such entries.
            util.log(new DBL("he", ( (deletes != null ? deletes.size():0) + (updates != null ? updates.size() : 0) + (inserts != null ? inserts.size() : 0) ), (System.currentTimeMillis() - startTime), bucketName, null,null));
		}
	}

	/**
	 * Execute N1QL query statement that returns document keys and get the DTO objects of these keys.
	 * @param keyStatement N1QL statement
	 * @param objectType DTO type
	 * @return List of DTO objects  
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> queryAndGet( String keyStatement, Class<? extends IBaseCouchbaseDTO> objectType)
	{
		// Passes null options; the n1ql operation receives them as null.
		return queryAndGet(keyStatement, null, objectType);	
	}
	
	/**
	 * Execute N1QL query statement that returns document keys and get the DTO objects of these keys.
	 * @param keyStatement N1QL statement
	 * @param queryOptions n1ql query options
	 * @param objectType DTO type
	 * @return List of DTO objects  
	 */
	@Override
	public List<? extends IBaseCouchbaseDTO> queryAndGet( String keyStatement, QueryOptions queryOptions , Class<? extends IBaseCouchbaseDTO> objectType)
	{
		long startTime = System.currentTimeMillis();
		try {
			// The statement must return rows from which transformKeyJsonObjToKey can extract
			// document keys.
			List<JsonObject> keyObjects = n1qlAsyncOperation.query( keyStatement, queryOptions );
			List<String> keys = n1qlAsyncOperation.transformKeyJsonObjToKey( keyObjects );
			// keys is a List<String>, so this resolves to the Collection<String> overload, which
			// reads root documents only and adds its own log entry.
			return get( keys, objectType );
		}
		finally 
		{
            util.log(new DBL("hg", 1, (System.currentTimeMillis() - startTime), bucketName, null,keyStatement) );
		}
	}
	
	
	@Override
	public ObjectMapper getObjectMapper()
	{
		// Returns the main mapper, not the sub-document mapper, and throws NullPointerException
		// before initOperations.
		return mapper.getMapper();
	}
	
	/**
	 * Appends each object, in input order, to rootObjects or partialObjects. An object is root
	 * when it is not an IBaseDTO, when its key is null, or when its complex key acts as root. It
	 * is also root when its key is simple and the object is not an IBaseSubCouchbaseDTO. Every
	 * other object is partial. A simple key on an IBaseSubCouchbaseDTO is partial, while an
	 * acting-root complex key is root even on an IBaseSubCouchbaseDTO.
	 */
	private void foundPartialDocumentParameters( Collection<? extends IBaseCouchbaseDTO> objects, List<IBaseCouchbaseDTO> rootObjects, List<IBaseCouchbaseDTO> partialObjects )
	{
		for (IBaseCouchbaseDTO object : objects)
		{
			if (!(object instanceof IBaseDTO))
			{
				rootObjects.add(object);
				continue;
			}
			Object key =  ((IBaseDTO)object).getKey(); 
			if(key == null){
				rootObjects.add(object);
				continue;
			}
			else if ( (!(key instanceof IComplexKey)) && (!(object instanceof IBaseSubCouchbaseDTO)))
			{
				rootObjects.add(object);
				continue;
			}
			else if ( (key instanceof IComplexKey) && ((IComplexKey)key).isActingRoot()) 
			{
				rootObjects.add(object);
				continue;
			}
			else if (object instanceof IBaseSubCouchbaseDTO)
			{
				partialObjects.add(object);
				continue;
			}
			
			partialObjects.add(object);
		}
	}
	/**
	 * Uses the shared classification and throws if any partial is found, collecting one cause per
	 * partial keyed by its document id. The root list is discarded.
	 */
	private void ensureNoPartialDtos( Collection<? extends IBaseCouchbaseDTO> objects, String opName )
	{
		List<IBaseCouchbaseDTO> rootObjects = new ArrayList<>();
		List<IBaseCouchbaseDTO> partialObjects = new ArrayList<>();
		
		foundPartialDocumentParameters( objects, rootObjects, partialObjects );
		
		if ( !partialObjects.isEmpty() )
		{
			List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
			for ( IBaseCouchbaseDTO partialObject : partialObjects )
			{
				IllegalStateException ise = new IllegalStateException( opName + " operation doesn't support partial document: " + partialObject.getDocumentId() );
				failures.add( new CouchbaseAggregateException.Cause( partialObject.getDocumentId(), ise ) );
			}
			throw new CouchbaseAggregateException( failures );
		}
	}
	
	/**
	 * Mirror of ensureNoPartialDtos: throws with one cause per root DTO, so sub-document inserts
	 * accept only partial DTOs.
	 */
	private void ensureNoRootDtos( Collection<? extends IBaseCouchbaseDTO> objects, String operationName )
	{
		List<IBaseCouchbaseDTO> rootObjects = new ArrayList<>();
		List<IBaseCouchbaseDTO> partialObjects = new ArrayList<>();
		
		foundPartialDocumentParameters( objects, rootObjects, partialObjects );
		
		if ( !rootObjects.isEmpty() )
		{
			List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
			for ( IBaseCouchbaseDTO rootObject : rootObjects )
			{
				IllegalStateException illegalStateException = new IllegalStateException( operationName + " operation doesn't support root document: " + rootObject.getDocumentId() );
				failures.add( new CouchbaseAggregateException.Cause( rootObject.getDocumentId(), illegalStateException ) );
			}
			throw new CouchbaseAggregateException( failures );
		}
	}
	
	/**
	 * Exposes the shared lookup operation built in initOperations; null before it runs.
	 */
	public CouchbaseAsyncSubDocLookupOperation getSubDocLookupOperation() {
	  return subDocAsyncLookupOperation;
	}

	/**
	 * Returns null after close.
	 */
	@Override
	public CouchbaseClient getClient() {
		return client;
	}

	/**
	 * Same flow as insertRawObjectList but writes with upsert, so existing documents with the same
	 * id are replaced.
	 */
	@Override
	public Collection<JsonObject> upsertRawObjectList( Collection<JsonObject> rawObjects )
	{		
		notifyIdempotencyAspect(UPSERT_RAW_OBJECT_LIST_JP, rawObjects);
		updateBucketExpiration(rawObjects);
		
		return upsertAsyncOperation.executeBatch(rawObjects,new ExecuteWrapper());
	}
	
	/**
	 * Reads the configured expiration on every call. A value of zero or less leaves the objects
	 * untouched. Otherwise each JsonObject gets an expiry field, replacing any existing one; with
	 * 3600 configured, every object gets expiry 3600.
	 */
	private void updateBucketExpiration(Collection<JsonObject> rawObjects) {
		// Runs for both raw insert and raw upsert, so each raw write produces an extra
		// notification with this private method's descriptor.
		notifyIdempotencyAspect(UPDATE_BUCKET_EXPIRATION_JP, rawObjects);
		int bucketExpiration = providerProperties.getBucketExpiration();
		if (bucketExpiration <= 0) {
			return;
		}
	    for(JsonObject jsonObject : rawObjects) {	    
		    jsonObject.put("expiry", bucketExpiration);
	    }
	}
	
	@Override
	public ICouchbaseProviderProperties getProviderProperties() {
		return providerProperties;
	}

	/**
	 * Same batch read as get but returns the raw JSON documents without converting them to DTOs.
	 */
	@Override
	public Collection<JsonObject> getRawObjectList(Collection<String> keyStrings)
	{
		long startTime = System.currentTimeMillis();
		try {
			Collection<JsonObject> documents = getOperation.executeBatch(keyStrings,new ExecuteWrapper());
			return documents;
		}
		finally 
		{
            util.log(new DBL("hl", keyStrings.size(), (System.currentTimeMillis() - startTime), bucketName, keyStrings.toString(), null) );
		}
	}
	
	@Override
	public com.couchbase.client.java.Collection getDefaultCollection() {
		// Always the bucket's default collection, independent of the scope and collection
		// configured for this provider.
		return this.client.getBucket().defaultCollection();
	}
	
	@Override
	public Transactions getTransactions() {
		return this.client.getTransactions();
	}

	/**
	 * Applies the same partial-DTO rejection and conversion as insert without touching the
	 * database; the error message names the insert operation.
	 */
	@Override
	public List<JsonObject> transformDtoToJson(Collection<? extends IBaseCouchbaseDTO> objects) {
		ensureNoPartialDtos( objects, "insert(Collection<? extends IBaseCouchbaseDTO> objects)" );
		return insertAsyncOperation.transformDtotoJson( objects, true );
	}

	@Override
	public List<? extends IBaseCouchbaseDTO> transformJsonToDto(List<JsonObject> jsonObjects, Class<? extends IBaseCouchbaseDTO> objectType) {
		// Uses the get operation's conversion, whichever implementation initOperations installed.
		return getOperation.transformJsonToDto(jsonObjects, objectType);
	}
	
	public String getProviderName() {
	    return providerName;
	}
	
	/**
	 * Getter used by initOperations, which reads the field through it.
	 */
	public ICouchbaseConfigurationBundle getConfigurationBundle()
    {
        return configurationBundle;
    }

    /**
     * Returns the query rows as JSON without mapping them to a type.
     */
    @Override
	public List<JsonObject> rawQuery(String statement, QueryOptions queryOptions) {
		long startTime = System.currentTimeMillis();
		try {
			return n1qlAsyncOperation.query( statement, queryOptions);
		}
		finally 
		{
            util.log(new DBL("hc", 1, (System.currentTimeMillis() - startTime), bucketName, null,statement) );
		}
	}

	@Override
	public String getScope() {
		// Looked up from configuration on every call instead of being cached.
		return this.configurationBundle.getProviderConfiguration(providerName).getScope();
	}

	@Override
	public String getCollection() {
		return this.configurationBundle.getProviderConfiguration(providerName).getCollection();
	}

	/**
	 * Computes the path on first use and caches it in the volatile field. Two threads may both
	 * compute it at the same time; each writes the value derived from the same configuration, and
	 * each logs it.
	 */
	@Override
	public String getKeyspacePath() {
		String path = keyspacePath;
		if(path == null){
			path = computeKeyspacePath();
			keyspacePath = path;
			logger.info("The KeyspacePath for {} is {}",providerName,path);
		}

		return path;
	}

	/**
	 * For example, bucket orders with scope s1 and collection c1 gives `orders`.`s1`.`c1` when a
	 * collection keyspace applies, and `orders` otherwise. Every part is wrapped in backticks so
	 * N1QL treats it as an identifier.
	 */
	private String computeKeyspacePath() {
		String bucket = getBucketName();
		String scope = getScope();
		String collection = getCollection();

		if(hasCollectionKeyspace(scope,collection)) {
			return "`" + bucket + "`." + "`" + scope + "`." + "`" + collection + "`";
		}

		return "`" + bucket + "`";
	}

	/**
	 * The configured scope and collection decide first. When they do not, the answer depends on
	 * whether the connected client reports collection support.
	 */
	private boolean hasCollectionKeyspace(String scope, String collection) {
		if(ScopeUtils.isUsingScopeAndCollection(scope, collection)){
			return true;
		}

		return client.supportsCollections();
	}
}
