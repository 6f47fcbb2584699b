/*
 * Builds and sends Couchbase sub-document mutations (mutateIn) against root documents that carry a
 * "keyPathMap" field, which maps partial-document keys to their JSON paths inside the root. The
 * public entry points (update, delete, the insert variants and updateSubDocuments) group their
 * input by root key and read each root's keyPathMap once through the lookup operation. They then
 * let keyPathMapperService compute the paths, values and rewritten keyPathMap, let
 * dataConsistencyProvider add to the per-root lists, and send one mutateIn per root, joining all
 * the futures. Validation problems are collected as causes and thrown together as a
 * CouchbaseAggregateException before any write is sent. Each request replaces keyPathMap in the
 * same atomic call as the content changes, and is guarded by the CAS taken from the caller's
 * optimistic locking value unless array operations or the wrapper's setting say otherwise.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseSubCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.repository.dto.services.implementation.KeyPathMapperService;
import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.implementation.SimpleKey;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.couchbase.client.core.error.CasMismatchException;
import com.couchbase.client.java.codec.JacksonJsonSerializer;
import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.json.JsonValue;
import com.couchbase.client.java.kv.MutateInOptions;
import com.couchbase.client.java.kv.MutateInResult;
import com.couchbase.client.java.kv.MutateInSpec;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.time.Duration;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

/**
 * Relies on inherited state from the base class: the provider timeout, the retry strategy, the
 * durability settings, the async collection, the Jackson mapper, keyPathMapperService and
 * dataConsistencyProvider. Every request built here uses the same option setup: timeout, retry
 * strategy, an optional CAS, then durability.
 */
public class CouchbaseAsyncSubDocMutateOperation extends CouchbaseAsyncOperationBase implements ICouchbaseAsyncSubDocMutateOperation {

	/**
	 * Upper bound on specs in one mutateIn, matching the server's limit of 16 sub-document
	 * operations per request. updateSubDocuments counts the keyPathMap replace and any
	 * data-consistency specs against it when it splits work into batches.
	 */
	private static final int MAX_MUTATIONS = 16;
    /**
     * Number of extra spec slots reserved when dataConsistencyProvider reports the root as a
     * resource DTO. The headroom per request then becomes 1 + 4 = 5, which leaves 11 slots for
     * content specs.
     */
    private static final int MAX_DC_MUTATIONS = 4;

	/**
	 * Used by every batch entry point to fetch RootDocInfo, and with it the keyPathMap, for all
	 * involved roots in one call before any mutation is built.
	 */
	private final ICouchbaseAsyncSubDocLookupOperation subDocAsyncLookupOperation;

	public CouchbaseAsyncSubDocMutateOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields,
			ICouchbaseAsyncSubDocLookupOperation subDocLookupOperation) {
		super(couchbaseAsyncOperationFields);
		// Shared by all operations of this instance; it is only read from, never replaced.
		subDocAsyncLookupOperation = subDocLookupOperation;

	}

    /**
     * Replaces keyPathMap, then replaces each jsonPaths[i] with jsons[i] in one request. Because
     * useCas gets false for hasArrayOperations, CAS is sent unless the wrapper explicitly disables
     * it.
     */
    @Override
    @Deprecated(since = "6.11.0", forRemoval = true)
	public CompletableFuture<MutateInResult> getUpdateOperationResult(String rootKey, long cas,
			JsonObject newKeyPathMap, List<? extends JsonValue> jsons, List<String> jsonPaths,
			ExecuteWrapper wrapper) {
		List<MutateInSpec> mutateInSpecs = new ArrayList<>();
		// keyPathMap goes first so that the map and the content change together; if any spec
		// fails, the server applies none of them.
		mutateInSpecs.add(MutateInSpec.replace("keyPathMap", newKeyPathMap));
		addUpdateOperationMutations(newKeyPathMap, jsons, jsonPaths, mutateInSpecs);
		MutateInOptions options = MutateInOptions.mutateInOptions()
				.timeout(Duration.ofMillis(providerProperties.getTimeout()))
				.retryStrategy(getRetryStrategy());
		
		// With no explicit setting on the wrapper, useCas returns true here, so the given cas must
		// match the stored document or the write fails with a CAS mismatch.
		if (this.useCas(wrapper, false)) {
		    options.cas(cas);
		}
		setDurability(options);
		return getAsyncCol(client).mutateIn(rootKey, mutateInSpecs, options);
	}
	
	/**
	 * Pairs paths and values by index, so jsons must hold at least as many entries as jsonPaths or
	 * get(i) throws IndexOutOfBoundsException. An empty jsonPaths adds nothing.
	 */
	private void addUpdateOperationMutations(JsonObject newKeyPathMap, List<? extends JsonValue> jsons, List<String> jsonPaths, List<MutateInSpec> mutateInSpecs) {
		for (int i = 0; i < jsonPaths.size(); i++) {
			String jsonPathFull = jsonPaths.get(i);
			JsonValue json = jsons.get(i);
			
			// A sub-document replace requires the path to exist already; it does not create
			// missing paths the way the upsert below does.
			mutateInSpecs.add(MutateInSpec.replace(jsonPathFull, json));
		}
	}
	
    /**
     * Like the update variant, but adds or array-modifies paths. CAS is skipped by default as soon
     * as any path is an array operation, unless the wrapper decides explicitly.
     */
    @Override
    @Deprecated(since = "6.11.0", forRemoval = true)
	public CompletableFuture<MutateInResult> getInsertOperationResult(String rootKey, long cas,
			JsonObject newKeyPathMap, List<? extends JsonValue> jsons, List<String> jsonPaths, ArraySubDocOperation subDocOperation,
			ExecuteWrapper wrapper) {
		List<MutateInSpec> mutateInSpecs = new ArrayList<>();
		mutateInSpecs.add(MutateInSpec.replace("keyPathMap", newKeyPathMap));
		// The returned flag feeds useCas: true means no CAS unless the wrapper asks for it.
		boolean hasArrayOpertions = addInsertOperationMutations(newKeyPathMap, jsons, jsonPaths, subDocOperation, mutateInSpecs);
		MutateInOptions options = MutateInOptions.mutateInOptions()
				.timeout(Duration.ofMillis(providerProperties.getTimeout()))
				.retryStrategy(getRetryStrategy());
		if (this.useCas(wrapper, hasArrayOpertions)) {
            options.cas(cas);
        }
		setDurability(options);
		return getAsyncCol(client).mutateIn(rootKey, mutateInSpecs, options);
	}
	
	/**
	 * Paths ending in "[]", as judged by checkEndsArray, become array operations chosen by
	 * subDocOperation; every other path becomes an upsert that creates missing parents. Returns
	 * whether at least one array operation was added.
	 */
	private boolean addInsertOperationMutations(JsonObject newKeyPathMap, List<? extends JsonValue> jsons, List<String> jsonPaths, ArraySubDocOperation subDocOperation, List<MutateInSpec> mutateInSpecs) {
		boolean hasArrayOperations = false;
		for (int i = 0; i < jsonPaths.size(); i++) {
			String jsonPathFull = jsonPaths.get(i);
			JsonValue json = jsons.get(i);
			if (KeyPathMapperService.checkEndsArray(jsonPathFull)) {
			    hasArrayOperations = true;
				//it's an array insert
				String jsonPath = jsonPathFull.substring(0, jsonPathFull.length() - "[]".length());
			    // Wrapping in a single-element list makes the whole value one new array element
			    // instead of spreading a JsonArray's items.
			    List<JsonValue> lst = Collections.singletonList(json);
			    switch (subDocOperation) {
            	case PREPEND:
                    // createPath lets the array be created when it does not yet exist.
                    mutateInSpecs.add(MutateInSpec.arrayPrepend(jsonPath, lst).createPath());
                    break;
            	case INSERT:
                    mutateInSpecs.add(MutateInSpec.arrayInsert(jsonPathFull, lst));
                    break;
                case REMOVE:
                    mutateInSpecs.add(MutateInSpec.remove(jsonPathFull));
                    break;
				// Covers APPEND and any other enum value not listed above.
				default:
                    mutateInSpecs.add(MutateInSpec.arrayAppend(jsonPath, lst).createPath());
			    }
			} else {
				// Non-array paths use upsert with createPath, so the value is written whether or
				// not the path existed and missing intermediate objects are created.
				mutateInSpecs.add(MutateInSpec.upsert(jsonPathFull, json).createPath());
			}
		}
		return hasArrayOperations;
	}

	/**
	 * Sends caller-built SubDocData specs as they are, without keyPathMap handling. CAS is sent
	 * only when the wrapper explicitly says true; an empty Optional means no CAS here, unlike
	 * useCas.
	 */
	@Override
	public CompletableFuture<MutateInResult> getDirectSubOperationResult(String rootKey,long cas, List<SubDocData> lstSubDocData,
		ExecuteWrapper wrapper) {
		MutateInOptions options = MutateInOptions.mutateInOptions()
				.timeout(Duration.ofMillis(providerProperties.getTimeout())).retryStrategy(getRetryStrategy());
		Optional<Boolean> useCas = wrapper.shouldUseCasForSubDocOperations();
        if (useCas.isPresent() && useCas.get()) {
            options.cas(cas);
        }
		// Makes the SDK encode SubDocData values with the module's configured ObjectMapper instead
		// of its default serializer.
		if (wrapper.isUsingMsbObjectMapperForDirectOperations()) {
			options.serializer(JacksonJsonSerializer.create(mapper));
		}
		List<MutateInSpec> mutateInSpecs = new ArrayList<>();
		for (SubDocData subDocData : lstSubDocData) {
			this.addSubDocMutation(subDocData, mutateInSpecs);
		}
		setDurability(options);
		return getAsyncCol(client).mutateIn(rootKey, mutateInSpecs, options);
	}

	/**
	 * One of the two operation fields must be set. A non-null getSubDocOperation selects the plain
	 * branch and returns false; otherwise getArraySubDocOperation is switched on, and if it is
	 * also null the switch throws NullPointerException. The boolean tells callers whether an array
	 * operation was involved.
	 */
	private boolean addSubDocMutation(SubDocData subDocData, List<MutateInSpec> mutateInSpecs) {
		if (subDocData.getSubDocOperation() != null) {
			switch (subDocData.getSubDocOperation()) {
			case INSERT:
				mutateInSpecs
						.add(MutateInSpec.insert(subDocData.getJsonPath(), subDocData.getValue()).createPath());
				break;
			case UPSERT:
				mutateInSpecs
						.add(MutateInSpec.upsert(subDocData.getJsonPath(), subDocData.getValue()).createPath());
				break;
			case REPLACE:
				mutateInSpecs.add(MutateInSpec.replace(subDocData.getJsonPath(), subDocData.getValue()));
				break;
			case REMOVE:
				mutateInSpecs.add(MutateInSpec.remove(subDocData.getJsonPath()));
				break;
			// Any other operation value adds no spec but still counts as non-array.
			default:
				break;
			}
            return false;
		} else {
			switch (subDocData.getArraySubDocOperation()) {
			case APPEND:
				mutateInSpecs.add(MutateInSpec.arrayAppend(subDocData.getJsonPath(),
						Collections.singletonList(subDocData.getValue())).createPath());
				break;
			case UNIQUE:
				// Unlike append and prepend, the value is passed directly rather than as a
				// one-element list.
				mutateInSpecs.add(
						MutateInSpec.arrayAddUnique(subDocData.getJsonPath(), subDocData.getValue()).createPath());
				break;
			case PREPEND:
				mutateInSpecs.add(MutateInSpec.arrayPrepend(subDocData.getJsonPath(),
						Collections.singletonList(subDocData.getValue())).createPath());
				break;
			case INSERT:
				mutateInSpecs.add(
						MutateInSpec.arrayInsert(subDocData.getJsonPath(), Collections.singletonList(subDocData.getValue())));
				break;
			case REMOVE:
				mutateInSpecs.add(MutateInSpec.remove(subDocData.getJsonPath()));
				break;
			default:
				break;
			}
			// Returns true even for REMOVE or an unmatched array operation, so any array-style
			// entry turns off default CAS.
			return true;
		}

	}

    /**
     * Removes each given path and replaces keyPathMap in the same request. CAS is sent unless the
     * wrapper disables it.
     */
    @Override
    @Deprecated(since = "6.11.0", forRemoval = true)
	public CompletableFuture<MutateInResult> getDeleteOperationResult(String rootKey, long cas,
			JsonObject newKeyPathMap, List<String> jsonPaths, ExecuteWrapper wrapper) {
		List<MutateInSpec> mutateInSpecs = new ArrayList<>();
		mutateInSpecs.add(MutateInSpec.replace("keyPathMap", newKeyPathMap));		
		addDeleteOperationMutations(newKeyPathMap, jsonPaths, mutateInSpecs);
		MutateInOptions options = MutateInOptions.mutateInOptions()
				.timeout(Duration.ofMillis(providerProperties.getTimeout())).retryStrategy(getRetryStrategy());
		if (this.useCas(wrapper, false)) {
            options.cas(cas);
        }
		setDurability(options);
		return getAsyncCol(client).mutateIn(rootKey, mutateInSpecs, options);
	}
	
	/**
	 * One remove spec per path, in list order. A remove fails on the server if the path does not
	 * exist, which fails the whole request.
	 */
	private void addDeleteOperationMutations(JsonObject newKeyPathMap, List<String> jsonPaths, List<MutateInSpec> mutateInSpecs) {
		for (String jsonPath : jsonPaths) {
			mutateInSpecs.add(MutateInSpec.remove(jsonPath));
		}
	}

	/**
	 * Merges all mutation sources for one root into a single request: keyPathMap replace, then
	 * inserts, updates, deletes and finally raw SubDocData. Null or empty lists are skipped. The
	 * array flag comes only from the insert paths and SubDocData.
	 */
	private CompletableFuture<SubDocOperationResult<MutateInResult>> getAsyncMutation(String rootKey, long cas,
			JsonObject newKeyPathMap, List<JsonValue> toAddJsons, List<JsonValue> toUpdateJsons,
			List<String> toAddJsonPaths, List<String> toUpdateJsonPaths, List<String> toDeleteJsonPaths, List<SubDocData> subDocData, ArraySubDocOperation arraySubDocOperation, ExecuteWrapper executeWrapper) {
		List<MutateInSpec> mutateInSpecs = new ArrayList<>();
		// Always the first spec, so every request built here rewrites keyPathMap even when no
		// content path changes.
		mutateInSpecs.add(MutateInSpec.replace("keyPathMap", newKeyPathMap));
		boolean hasArrayOpertions = false;
		if (!CollectionUtils.isEmpty(toAddJsonPaths)) {
			hasArrayOpertions = addInsertOperationMutations(newKeyPathMap, toAddJsons, toAddJsonPaths, arraySubDocOperation, mutateInSpecs);
		}
		if (!CollectionUtils.isEmpty(toUpdateJsonPaths)) {
			addUpdateOperationMutations(newKeyPathMap, toUpdateJsons, toUpdateJsonPaths, mutateInSpecs);
		}
		if (!CollectionUtils.isEmpty(toDeleteJsonPaths)) {
			addDeleteOperationMutations(newKeyPathMap, toDeleteJsonPaths, mutateInSpecs);
		}
		if(!CollectionUtils.isEmpty(subDocData)) {
			// OR keeps a true flag from the insert step even if the SubDocData entries are all
			// plain operations.
			hasArrayOpertions |= this.addSubDocUpdates(subDocData, mutateInSpecs);
		}
		MutateInOptions options = MutateInOptions.mutateInOptions()
				.timeout(Duration.ofMillis(providerProperties.getTimeout())).retryStrategy(getRetryStrategy());
		if (this.useCas(executeWrapper, hasArrayOpertions)) {
            options.cas(cas);
        }
		setDurability(options);
		// Tags the result with the root key so the batch callers can match it back to their
		// per-root state.
		return getAsyncCol(client).mutateIn(rootKey, mutateInSpecs, options)
				.thenApply(k -> buildSubDocOperationResult(rootKey, k));

	}
	
	/**
	 * Adds every entry's spec and ORs the flags, so a single array-style entry makes the result
	 * true.
	 */
	private boolean addSubDocUpdates(List<SubDocData> subDocData, List<MutateInSpec> mutateInSpecs) {
        boolean hasArrayOpertions = false;
	    for (SubDocData data : subDocData) {
            hasArrayOpertions |= this.addSubDocMutation(data, mutateInSpecs);
	    }
	    return hasArrayOpertions;
	}
	
	/**
	 * An explicit wrapper setting always wins. Otherwise CAS is used only when no array operation
	 * is present, e.g. empty Optional with hasArrayOperations=true gives false, and with false
	 * gives true.
	 */
	private boolean useCas(ExecuteWrapper wrapper, boolean hasArrayOperations) {
	    Optional<Boolean> optionalUseCas = wrapper.shouldUseCasForSubDocOperations();
	    return optionalUseCas.isPresent()? optionalUseCas.get() : !hasArrayOperations;
	}

	/**
	 * Runs the direct SubDocData mutation and tags its result with the root key, mirroring
	 * getAsyncMutation's result shape.
	 */
	private CompletableFuture<SubDocOperationResult<MutateInResult>> getDirectAsyncMutation(String rootKey, long cas,
			List<SubDocData> lstSubDocData, ExecuteWrapper executeWrapper) {

		CompletableFuture<MutateInResult> fut = null;
		fut = getDirectSubOperationResult(rootKey, cas, lstSubDocData, executeWrapper);
		if (fut != null) {
			return fut.thenApply(k -> buildSubDocOperationResult(rootKey, k));
		}
		return CompletableFuture.completedFuture(null);
	}
	
	/**
	 * Overload for callers without raw SubDocData. The empty map makes rootToSubDocData.get(key)
	 * return null, which getAsyncMutation treats as nothing to add.
	 */
	private List<SubDocOperationResult<MutateInResult>> getSubDocMutates(List<String> rootKeys, Map<String, Long> rootToCas, 
	        Map<String, JsonObject> rootToNewKeyPathMap, 
	        Map<String, List<JsonValue>> rootToAddPartialJsons,
	        Map<String, List<JsonValue>> rootToUpdatePartialJsons,
	        Map<String, List<String>> rootToAddJsonPaths,
            Map<String, List<String>> rootToUpdateJsonPaths,
            Map<String, List<String>> rootToDeleteJsonPaths,
            ArraySubDocOperation arraySubDocOperation,
            ExecuteWrapper executeWrapper
	        ) {
        return getSubDocMutates(rootKeys, rootToCas, rootToNewKeyPathMap, rootToAddPartialJsons, rootToUpdatePartialJsons, rootToAddJsonPaths, rootToUpdateJsonPaths, rootToDeleteJsonPaths, Collections.emptyMap(), arraySubDocOperation, executeWrapper);
	}

	/**
	 * Starts one async mutateIn per root, in rootKeys order, then joins them all. Results come
	 * back in the same order. Any failure is turned into a single-cause
	 * CouchbaseAggregateException.
	 */
	private List<SubDocOperationResult<MutateInResult>> getSubDocMutates(List<String> rootKeys, Map<String, Long> rootToCas, 
	        Map<String, JsonObject> rootToNewKeyPathMap, 
	        Map<String, List<JsonValue>> rootToAddPartialJsons,
	        Map<String, List<JsonValue>> rootToUpdatePartialJsons,
	        Map<String, List<String>> rootToAddJsonPaths,
            Map<String, List<String>> rootToUpdateJsonPaths,
            Map<String, List<String>> rootToDeleteJsonPaths,
            Map<String, List<SubDocData>> rootToSubDocData,
            ArraySubDocOperation arraySubDocOperation,
            ExecuteWrapper executeWrapper
	        ) {
		List<CouchbaseAggregateException.Cause> failures = Collections.synchronizedList(new ArrayList<>());
		List<SubDocOperationResult<MutateInResult>> results = null;
		try {
  
			List<CompletableFuture<SubDocOperationResult<MutateInResult>>> futures = new ArrayList<>();
			// rootToCas.get(key) is unboxed to long, so every root in rootKeys must have a CAS
			// entry or a NullPointerException is thrown; the callers put one for each root they
			// keep.
			for (String key : rootKeys) {
			    CompletableFuture<SubDocOperationResult<MutateInResult>> completableFuture = getAsyncMutation(key, rootToCas.get(key), rootToNewKeyPathMap.get(key), rootToAddPartialJsons.get(key), rootToUpdatePartialJsons.get(key), rootToAddJsonPaths.get(key), rootToUpdateJsonPaths.get(key), rootToDeleteJsonPaths.get(key), rootToSubDocData.get(key), arraySubDocOperation, executeWrapper);
				futures.add(completableFuture);
			}
			// join throws a CompletionException on the first failed future in stream order, which
			// stops the collection. Requests for other roots are already sent and keep running,
			// but their outcomes are not reported.
			results = futures.stream().map(CompletableFuture::join).collect(Collectors.toList());
		} catch (Exception e) {
			// The CompletionException's cause is checked; a CAS conflict is reported as a fresh
			// CasMismatchException with null context, while other errors are kept whole.
			if (e.getCause() instanceof CasMismatchException) {
				failures.add(new CouchbaseAggregateException.Cause(new CasMismatchException(null)));
			} else {
				failures.add(new CouchbaseAggregateException.Cause(e));
			}
		}
		// results stays null when a failure was recorded, so the method either throws or returns a
		// list for every root.
		if (!failures.isEmpty()) {
			throw new CouchbaseAggregateException(failures);
		}
		return results;
	}

	/**
	 * Single-root counterpart of getSubDocMutates for caller-built SubDocData. It returns a
	 * one-element list or throws a CouchbaseAggregateException with one cause, using the same
	 * CAS-mismatch handling.
	 */
	public List<SubDocOperationResult<MutateInResult>> getDirectSubDocMutates(String rootKey, long cas,
			List<SubDocData> lstSubDocData, ExecuteWrapper executeWrapper) {
		List<CouchbaseAggregateException.Cause> failures = Collections.synchronizedList(new ArrayList<>());
		List<SubDocOperationResult<MutateInResult>> results = null;
		try {

			List<CompletableFuture<SubDocOperationResult<MutateInResult>>> futures = new ArrayList<>();
			CompletableFuture<SubDocOperationResult<MutateInResult>> completableFuture = getDirectAsyncMutation(rootKey,
					cas, lstSubDocData, executeWrapper);
			futures.add(completableFuture);
			results = futures.stream().map(CompletableFuture::join).collect(Collectors.toList());
		} catch (Exception e) {
			if (e.getCause() instanceof CasMismatchException) {
				failures.add(new CouchbaseAggregateException.Cause(new CasMismatchException(null)));
			} else {
				failures.add(new CouchbaseAggregateException.Cause(e));
			}
		}
		if (!failures.isEmpty()) {
			throw new CouchbaseAggregateException(failures);
		}
		return results;
	}

	/**
	 * The key helpers below assume the DTO also implements IBaseDTO; the cast otherwise throws
	 * ClassCastException. The getters cast without checking, so callers test with the matching
	 * is...Key method first.
	 */
	private IComplexKey getComplexKey(IBaseCouchbaseDTO dto) {
		Object key = ((IBaseDTO)dto).getKey();
		return (IComplexKey) key;
	}
	
	private SimpleKey getSimpleKey(IBaseCouchbaseDTO dto) {
		Object key = ((IBaseDTO)dto).getKey();
		return (SimpleKey) key;
	}
	
	private boolean isComplexKey(IBaseCouchbaseDTO dto) {
		return ((IBaseDTO)dto).getKey() instanceof IComplexKey;
	}
	
	private boolean isSimpleKey(IBaseCouchbaseDTO dto) {
		return ((IBaseDTO)dto).getKey() instanceof SimpleKey;
	}

	/**
	 * Replaces existing partial documents. Each DTO is serialized with the mapper and located by
	 * its partial key in its root's keyPathMap. keyPathMapperService then yields the paths and
	 * values to replace and the updated map. Returns one JsonObject per input DTO, carrying the
	 * new CAS of its root. A null or empty input returns an empty list without touching the
	 * database.
	 */
	public List<com.couchbase.client.java.json.JsonObject> update(final List<? extends IBaseCouchbaseDTO> partialDtos, final ExecuteWrapper executeWrapper) {
		List<JsonObject> resultDocuments = new ArrayList<>();
		if (partialDtos == null || partialDtos.isEmpty()) {
			return resultDocuments;
		}

		List<String> rootKeys = new ArrayList<>();
		Map<String, List<IBaseCouchbaseDTO>> rootToPartialDtos = new HashMap<>();
		for (IBaseCouchbaseDTO partialDto : partialDtos) {
			String rootKey = this.getRootKeyString(partialDto);
			// rootKeys keeps first-seen order, which later fixes the order of requests and of the
			// returned documents; the map holds each root's DTOs in input order.
			if (!rootKeys.contains(rootKey)) {
				rootKeys.add(rootKey);
			}
			List<IBaseCouchbaseDTO> subDocList = rootToPartialDtos.get(rootKey);
			if (subDocList == null) {
				subDocList = new ArrayList<>();
				rootToPartialDtos.put(rootKey, subDocList);
			}
			subDocList.add(partialDto);
		}

		// get the root docs keyPathMap
		Map<String, RootDocInfo> rootDocInfoMap = subDocAsyncLookupOperation.getRootDocInfo(rootKeys);
		List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
		Map<String, List<String>> rootToUpdateSubDocPaths = new HashMap<>();
        Map<String, List<String>> rootToInsertSubDocPaths = new HashMap<>();
        Map<String, List<String>> rootToDeleteSubDocPaths = new HashMap<>();
        Map<String, List<JsonValue>> rootToUpdateSubDocJsons = new HashMap<>();
        Map<String, List<JsonValue>> rootToInsertSubDocJsons = new HashMap<>();
        Map<String, List<JsonObject>> rootToOriginalSubDocJsons = new HashMap<>();
        Map<String, Long> rootToCas = new HashMap<>();
        Map<String, JsonObject> rootToNewKeyPathMap = new HashMap<>();
		for (String rootKey : rootKeys) {
			// A root absent from the lookup falls back to RootDocInfo.MISSING. Whenever the
			// resulting keyPathMap is null, the root is recorded as a failure and skipped, but
			// checking continues so every problem is reported at once.
			RootDocInfo rootDocInfo = rootDocInfoMap.getOrDefault(rootKey, RootDocInfo.MISSING);
			Map<String, String> keyPathMap = rootDocInfo.getKeyPathMap();
			if (keyPathMap == null) {
                failures.add(createMissingKeyPathMapFailure(rootKey));
                continue;
            }
			List<IBaseCouchbaseDTO> dtos = rootToPartialDtos.get(rootKey);
			List<String> toUpdateSubDocPaths = new ArrayList<>();
            rootToUpdateSubDocPaths.put(rootKey, toUpdateSubDocPaths);
            List<JsonObject> toUpdateSubDocJsons = new ArrayList<>();
            List<JsonObject> originalSubDocJsons = new ArrayList<>();
            rootToOriginalSubDocJsons.put(rootKey, originalSubDocJsons);
            // Every DTO must already have an entry under its partial key; missing ones are
            // recorded and skipped so that all problems are gathered before throwing.
            for (IBaseCouchbaseDTO dto : dtos) {
                String partialKeyStr = this.getPartialKeyString(dto);
                String mapKey = partialKeyStr;
                String path = keyPathMap.get(mapKey);
                if (path == null) {
                    failures.add(createMissingUpdateEntityFailure(rootKey, partialKeyStr));
                    continue;
                }
                JsonObject newPartialDocument = null;
                try {
                    // Round-trips through the mapper so the stored JSON follows the mapper's
                    // configuration rather than the SDK's own encoding.
                    newPartialDocument = JsonObject.fromJson(mapper.writeValueAsString(dto));
                } catch (JsonProcessingException e) {
                    failures.add(new CouchbaseAggregateException.Cause(partialKeyStr, e));
                    continue;
                }
                // Kept index-aligned with dtos for manipulateMutateResults. A skipped DTO would
                // break that alignment, but it always leaves a recorded failure that throws before
                // results are built.
                originalSubDocJsons.add(newPartialDocument);
                // The service returns the updated map and appends to the value and path lists;
                // reassigning keyPathMap lets each later DTO of the same root see the changes made
                // for earlier ones.
                keyPathMap = keyPathMapperService.updateKeyPathMapForUpdateOp(keyPathMap,
                        partialKeyStr, newPartialDocument, toUpdateSubDocJsons, toUpdateSubDocPaths);
            }
	        // CAS is taken only from the first DTO of the root; a null value becomes 0, and the
	        // other DTOs' values are ignored. A non-numeric value makes Long.parseLong throw
	        // NumberFormatException, e.g. "12345" becomes 12345L.
	        String lockVal = dtos.get(0).getOptimisticLockingValue();
            rootToCas.put(rootKey, lockVal == null ? 0 : Long.parseLong(lockVal));
            // Converts the Java map into the Couchbase JSON object that is written over the stored
            // keyPathMap.
            rootToNewKeyPathMap.put(rootKey, JsonObject.from(keyPathMap));
            List<JsonValue> toUpdateValues = new ArrayList<>();
            toUpdateValues.addAll(toUpdateSubDocJsons);
            rootToUpdateSubDocJsons.put(rootKey, toUpdateValues);
            // Empty insert and delete lists are still registered per root so
            // dataConsistencyProvider and getSubDocMutates find an entry for every root.
            List<String> toInsertSubDocPaths = new ArrayList<>();
            rootToInsertSubDocPaths.put(rootKey, toInsertSubDocPaths);
            List<JsonValue> toInsertValues = new ArrayList<>();
            rootToInsertSubDocJsons.put(rootKey, toInsertValues);
            List<String> toDeleteSubDocPaths = new ArrayList<>();
            rootToDeleteSubDocPaths.put(rootKey, toDeleteSubDocPaths);
		}

        // Nothing has been written yet, so any failure aborts the whole batch with no partial
        // writes.
        if (!failures.isEmpty()) {
            throw new CouchbaseAggregateException(failures);
        }
        
        // Runs before the specs are built, so whatever the provider puts into these lists is sent
        // in the same mutateIn as the caller's changes.
        this.dataConsistencyProvider.addSubDocMutations(rootKeys, rootDocInfoMap, rootToInsertSubDocPaths, rootToInsertSubDocJsons, rootToUpdateSubDocPaths, rootToUpdateSubDocJsons, rootToDeleteSubDocPaths);
        
        // APPEND only matters for insert paths ending in "[]", which here can come only from the
        // data-consistency step.
        List<SubDocOperationResult<MutateInResult>> subDocMutations = getSubDocMutates(rootKeys, rootToCas, rootToNewKeyPathMap, rootToInsertSubDocJsons, rootToUpdateSubDocJsons, rootToInsertSubDocPaths, rootToUpdateSubDocPaths, rootToDeleteSubDocPaths, ArraySubDocOperation.APPEND, executeWrapper);
        
        manipulateMutateResults(resultDocuments, rootToPartialDtos, rootToOriginalSubDocJsons, subDocMutations);
        return resultDocuments;
	}

    /**
     * Builds the returned documents: for each root result, the i-th DTO is paired with the i-th
     * serialized JSON, and all partials of one root get that root's new CAS.
     */
    private void manipulateMutateResults(List<JsonObject> resultDocuments,
            Map<String, List<IBaseCouchbaseDTO>> rootToPartialDtos,
            Map<String, List<JsonObject>> rootToOriginalSubDocJsons,
            List<SubDocOperationResult<MutateInResult>> subDocMutations) {
        for (SubDocOperationResult<MutateInResult> subDocMutation : subDocMutations) {
            String rootKey = subDocMutation.getId();
            long cas = subDocMutation.getOperationResult().cas();
            List<JsonObject> jsonObjs = rootToOriginalSubDocJsons.get(rootKey);
            List<IBaseCouchbaseDTO> dtos = rootToPartialDtos.get(rootKey);
            for (int i = 0; i < dtos.size(); i++) {
                IBaseCouchbaseDTO dto = dtos.get(i);
                JsonObject jsonObj = jsonObjs.get(i);
                // The document id comes from the DTO itself, not from the root key.
                resultDocuments.add(createJsonObject(dto.getDocumentId(), jsonObj, cas, 0L));
            }
        }
    }

	/**
	 * Removes existing partial documents. Each DTO's entry is dropped from the keyPathMap while
	 * the service collects the JSON paths to remove. Returns the same DTO instances with their
	 * optimistic locking value set to the root's new CAS.
	 */
	public List<IBaseCouchbaseDTO> delete(final List<? extends IBaseCouchbaseDTO> partialDtos, final ExecuteWrapper executeWrapper) {
		List<IBaseCouchbaseDTO> resultDocuments = new ArrayList<>();
		
		if (CollectionUtils.isEmpty(partialDtos)) {
			return resultDocuments;
		}
		
		List<String> rootKeys = new ArrayList<>();
		Map<String, List<IBaseCouchbaseDTO>> rootToPartialDtos = new HashMap<>();
		for (IBaseCouchbaseDTO partialDto : partialDtos) {
            String rootKey = this.getRootKeyString(partialDto);
            if (!rootKeys.contains(rootKey)) {
                rootKeys.add(rootKey);
            }
            List<IBaseCouchbaseDTO> subDocList = rootToPartialDtos.get(rootKey);
            if (subDocList == null) {
                subDocList = new ArrayList<>();
                rootToPartialDtos.put(rootKey, subDocList);
            }
            subDocList.add(partialDto);
		}
		
		Map<String, RootDocInfo> rootDocInfoMap = subDocAsyncLookupOperation.getRootDocInfo(rootKeys);
		Map<String, Long> rootToCas = new HashMap<>();
		Map<String, JsonObject> rootToNewKeyPathMap = new HashMap<>();
		Map<String, List<String>> rootToDeleteSubDocPaths = new HashMap<>();
		Map<String, List<String>> rootToInsertSubDocPaths = new HashMap<>();
		Map<String, List<JsonValue>> rootToInsertPartialJsons = new HashMap<>();
		Map<String, List<String>> rootToUpdateSubDocPaths = new HashMap<>();
        Map<String, List<JsonValue>> rootToUpdatePartialJsons = new HashMap<>();
		List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
		for (String rootKey : rootKeys) {
			RootDocInfo rootDocInfo = rootDocInfoMap.getOrDefault(rootKey, RootDocInfo.MISSING);
			Map<String, String> keyPathMap = rootDocInfo.getKeyPathMap();
			if (keyPathMap == null) {
                failures.add(createMissingKeyPathMapFailure(rootKey));
                continue;
            }
			List<IBaseCouchbaseDTO> dtos = rootToPartialDtos.get(rootKey);
            List<String> toDeleteSubDocPaths = new ArrayList<>();
            rootToDeleteSubDocPaths.put(rootKey, toDeleteSubDocPaths);
            for (IBaseCouchbaseDTO dto : dtos) {
                String partialKeyStr = this.getPartialKeyString(dto);
                String mapKey = partialKeyStr;
                String path = keyPathMap.get(mapKey);
                // A partial key not present in keyPathMap is recorded and skipped; nothing is
                // deleted for any root if a single failure exists.
                if (path == null) {
                    failures.add(createMissingDeleteEntityFailure(rootKey, partialKeyStr));
                    continue;
                }
                // Reassigning the map lets successive deletions within one root build on each
                // other's result.
                keyPathMap = keyPathMapperService.updateKeyPathMapForDeleteOp(keyPathMap, partialKeyStr,
                        toDeleteSubDocPaths);
            }
            String lockVal = dtos.get(0).getOptimisticLockingValue();
            // Same rule as update: the first DTO's value, with null meaning 0.
            rootToCas.put(rootKey, lockVal == null ? 0: Long.parseLong(lockVal));
            rootToNewKeyPathMap.put(rootKey, JsonObject.from(keyPathMap));
            List<String> toInsertSubDocPaths = new ArrayList<>();
            rootToInsertSubDocPaths.put(rootKey, toInsertSubDocPaths);
            List<JsonValue> toInsertSubDocValues = new ArrayList<>();
            rootToInsertPartialJsons.put(rootKey, toInsertSubDocValues);
            List<String> toUpdateSubDocPaths = new ArrayList<>();
            rootToUpdateSubDocPaths.put(rootKey, toUpdateSubDocPaths);
            List<JsonValue> toUpdateSubDocValues = new ArrayList<>();
            rootToUpdatePartialJsons.put(rootKey, toUpdateSubDocValues);
		}
		if (!failures.isEmpty()) {
			throw new CouchbaseAggregateException(failures);
		}
		
		this.dataConsistencyProvider.addSubDocMutations(rootKeys, rootDocInfoMap, rootToInsertSubDocPaths, rootToInsertPartialJsons, rootToUpdateSubDocPaths, rootToUpdatePartialJsons, rootToDeleteSubDocPaths);
		
		List<SubDocOperationResult<MutateInResult>> subDocMutations = getSubDocMutates(rootKeys, rootToCas, rootToNewKeyPathMap, rootToInsertPartialJsons, rootToUpdatePartialJsons, rootToInsertSubDocPaths, rootToUpdateSubDocPaths, rootToDeleteSubDocPaths, ArraySubDocOperation.APPEND, executeWrapper);
		for (SubDocOperationResult<MutateInResult> subDocMutation : subDocMutations) {
			String rootKey = subDocMutation.getId();
			long cas = subDocMutation.getOperationResult().cas();
			// A CAS of 0 is stored as null, anything else as its decimal string, e.g. 987 becomes
			// "987".
			String casStr = cas == 0 ? null : Long.toString(cas);
			List<IBaseCouchbaseDTO> dtos = rootToPartialDtos.get(rootKey);
			for (int i = 0; i < dtos.size(); i++) {
			    IBaseCouchbaseDTO dto = dtos.get(i);
			    // Changes the caller's DTO objects in place; populateDescendantCas then runs on
			    // each of them.
			    dto.setOptimisticLockingValue(casStr);
				populateDescendantCas(dto);
				resultDocuments.add(dto);
			}
		}
		return resultDocuments;
	}
	
	/**
	 * Order matters: a complex key returns its root's key string at once. A SimpleKey supplies its
	 * own string, but an IBaseSubCouchbaseDTO overrides that with getRootId. Returns null when
	 * none applies.
	 */
	private String getRootKeyString(IBaseCouchbaseDTO dto) {
	    String rootKey = null;
	    if(this.isComplexKey(dto)) {
            IComplexKey partialKey = getComplexKey(dto);
            return partialKey.getRootKey().getKeyString();
        }
        if(this.isSimpleKey(dto)) {
            SimpleKey simpleKey = getSimpleKey(dto);
            rootKey = simpleKey.getKeyString();
        }
        if(dto instanceof IBaseSubCouchbaseDTO) {
            rootKey = ((IBaseSubCouchbaseDTO) dto).getRootId();
        }
        return rootKey;
	}
	
	/**
	 * A complex key's own string is used, replaced by getId for an IBaseSubCouchbaseDTO; the
	 * result is null when neither applies.
	 */
	private String getPartialKeyString(IBaseCouchbaseDTO dto) {
	    String subKey = null;
	    if(this.isComplexKey(dto)) {
	        IComplexKey partialKey = getComplexKey(dto);
	        subKey = partialKey.getKeyString();
	    }
        if(dto instanceof IBaseSubCouchbaseDTO) {
            subKey = ((IBaseSubCouchbaseDTO) dto).getId();
        }
        return subKey;
    }
	
	/**
	 * Convenience overload: new array entries are appended.
	 */
	public List<com.couchbase.client.java.json.JsonObject> insertUnderRootDocument(final LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap, final ExecuteWrapper executeWrapper) {
	    return this.insertUnderRootDocument(partialObjectToJsonPathMap, ArraySubDocOperation.APPEND, executeWrapper);
	}
	
    /**
     * Inserts new partial documents under the root itself. Each DTO maps to a JSON path given by
     * the caller, and the root's own keyPathMap entry is passed as the path padding. Iterating the
     * LinkedHashMap keeps the caller's order, which keeps DTOs and paths aligned.
     */
    public List<com.couchbase.client.java.json.JsonObject> insertUnderRootDocument(final LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap, final ArraySubDocOperation arraySubDocOperation, final ExecuteWrapper executeWrapper) {
        List<JsonObject> resultDocuments = new ArrayList<>();
        
        if (CollectionUtils.isEmpty(partialObjectToJsonPathMap)) {
            return resultDocuments;
        }
        
        List<String> rootKeys = new ArrayList<>();
        Map<String, List<IBaseCouchbaseDTO>> rootToPartialDtos = new HashMap<>();
        Map<String, List<String>> rootToComplexPaths = new HashMap<>();
        List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
        for (IBaseCouchbaseDTO partialDto : partialObjectToJsonPathMap.keySet()) {
            String rootKeyString = this.getRootKeyString(partialDto);
            String partialKeyString = this.getPartialKeyString(partialDto);
            String complexPath = partialObjectToJsonPathMap.get(partialDto);
            // Whitespace-only paths count as missing, as do nulls.
            if (complexPath == null || complexPath.trim().isEmpty()) {
                failures.add(createMissingInsertJsonPathFailure(partialKeyString));
                continue;
            }
            if (!rootKeys.contains(rootKeyString)) {
                rootKeys.add(rootKeyString);
            }
            List<IBaseCouchbaseDTO> subDocList = rootToPartialDtos.get(rootKeyString);
            // Both lists are created together for a new root, so they grow in step and the index
            // in insertInternal pairs each DTO with its path.
            List<String> complexPathList = rootToComplexPaths.get(rootKeyString);
            if (subDocList == null) {
                subDocList = new ArrayList<>();
                rootToPartialDtos.put(rootKeyString, subDocList);
                complexPathList = new ArrayList<>();
                rootToComplexPaths.put(rootKeyString, complexPathList);
            }
            subDocList.add(partialDto);
            complexPathList.add(complexPath);
        }
        
        // The first failure check runs before the lookup, so invalid input costs no database read.
        if (!failures.isEmpty()) {
            throw new CouchbaseAggregateException(failures);
        }
        
        Map<String, RootDocInfo> rootDocInfoMap = subDocAsyncLookupOperation.getRootDocInfo(rootKeys);
        Map<String, String> rootToJsonPathPadding = new HashMap<>();
        for (String rootKey : rootKeys) {
            RootDocInfo rootDocInfo = rootDocInfoMap.getOrDefault(rootKey, RootDocInfo.MISSING);
            Map<String, String> keyPathMap = rootDocInfo.getKeyPathMap();
            if (keyPathMap == null) {
                failures.add(createMissingKeyPathMapFailure(rootKey));
                continue;
            }
            // The root document must have an entry for its own key; its value becomes the padding
            // used to place inserted paths.
            String rootPadding = keyPathMap.get(rootKey);
            if(rootPadding == null) {
                failures.add(createMissingRootDocumentEntryFailure(rootKey));
                continue;
            }
            rootToJsonPathPadding.put(rootKey, rootPadding);
        }
        if (!failures.isEmpty()) {
            throw new CouchbaseAggregateException(failures);
        }
            
        return this.insertInternal(rootKeys, rootToPartialDtos, rootToComplexPaths, rootDocInfoMap, rootToJsonPathPadding, arraySubDocOperation, executeWrapper);
    }
	
    /**
     * Overload keyed by IComplexKey that defaults to APPEND.
     */
    public List<com.couchbase.client.java.json.JsonObject> insertUnderPartialDocument(final LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap, final IComplexKey parentObjectKey, final ExecuteWrapper executeWrapper) {
        return this.insertUnderPartialDocument(partialObjectToJsonPathMap, parentObjectKey, ArraySubDocOperation.APPEND, executeWrapper);
    }
    /**
     * Overload keyed by a parent sub-document DTO that defaults to APPEND.
     */
    public List<com.couchbase.client.java.json.JsonObject> insertUnderPartialDocument(final LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap, final IBaseSubCouchbaseDTO baseSubCouchbaseDTO, final ExecuteWrapper executeWrapper) {
        return this.insertUnderPartialDocument(partialObjectToJsonPathMap, baseSubCouchbaseDTO, ArraySubDocOperation.APPEND, executeWrapper);
    }

    /**
     * Inserts under an existing partial document. Every DTO must belong to the same root as the
     * parent, so rootKeys ends up with at most one entry. The parent's path in keyPathMap becomes
     * the padding.
     */
    public List<com.couchbase.client.java.json.JsonObject> insertUnderPartialDocument(final LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap, final IComplexKey parentObjectKey, final ArraySubDocOperation arraySubDocOperation, final ExecuteWrapper executeWrapper) {
        if (parentObjectKey == null) {
            // A null parent is rejected before the empty-input check, so it throws even when there
            // is nothing to insert.
            throw new CouchbaseAggregateException("Parent partial document IKey can't be null.", new ArrayList<>());
        }
        
        if (partialObjectToJsonPathMap == null || partialObjectToJsonPathMap.isEmpty()) {
            return new ArrayList<>();
        }
        
        List<String> rootKeys = new ArrayList<>();
        Map<String, List<IBaseCouchbaseDTO>> rootToPartialDtos = new HashMap<>();
        Map<String, List<String>> rootToComplexPaths = new HashMap<>();
        List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
        // A parent acting as root is its own root; otherwise its root key's string is used for the
        // comparison below.
        String rootKeyForParent = parentObjectKey.isActingRoot() ? parentObjectKey.getKeyString() : parentObjectKey.getRootKey().getKeyString();
        for (IBaseCouchbaseDTO partialDto : partialObjectToJsonPathMap.keySet()) {
            String partialKeyStr = this.getPartialKeyString(partialDto);
            String rootKeyStr = this.getRootKeyString(partialDto);
            // A DTO whose root differs from the parent's root is recorded as a failure rather than
            // silently redirected.
            if(!rootKeyForParent.equals(rootKeyStr)) {
                failures.add(createWrongInsertParentPathFailure(partialKeyStr, parentObjectKey.getKeyString()));
                continue;
            }
            String complexPath = partialObjectToJsonPathMap.get(partialDto);
            if (complexPath == null || complexPath.trim().isEmpty()) {
                failures.add(createMissingInsertJsonPathFailure(partialKeyStr));
                continue;
            }
            if (!rootKeys.contains(rootKeyStr)) {
                rootKeys.add(rootKeyStr);
            }
            List<IBaseCouchbaseDTO> subDocList = rootToPartialDtos.get(rootKeyStr);
            List<String> complexPathList = rootToComplexPaths.get(rootKeyStr);
            if (subDocList == null) {
                subDocList = new ArrayList<>();
                rootToPartialDtos.put(rootKeyStr, subDocList);
                complexPathList = new ArrayList<>();
                rootToComplexPaths.put(rootKeyStr, complexPathList);
            }
            subDocList.add(partialDto);
            complexPathList.add(complexPath);
        }
        
        if (!failures.isEmpty()) {
            throw new CouchbaseAggregateException(failures);
        }
        
        Map<String, RootDocInfo> rootDocInfoMap = subDocAsyncLookupOperation.getRootDocInfo(rootKeys);
        Map<String, String> rootToJsonPathPadding = new HashMap<>();
        for (String rootKey : rootKeys) {
            RootDocInfo rootDocInfo = rootDocInfoMap.getOrDefault(rootKey, RootDocInfo.MISSING);
            Map<String, String> keyPathMap = rootDocInfo.getKeyPathMap();
            if (keyPathMap == null) {
                failures.add(createMissingKeyPathMapFailure(rootKey));
                continue;
            }
            // The parent must already be registered in keyPathMap; its stored path is what new
            // partials are nested under.
            String parentPadding = keyPathMap.get(parentObjectKey.getKeyString());
            if(parentPadding == null) {
                failures.add(createMissingInsertParentEntityFailure(rootKey, parentObjectKey.getKeyString()));
                continue;
            }
            rootToJsonPathPadding.put(rootKey, parentPadding);
        }
        if (!failures.isEmpty()) {
            throw new CouchbaseAggregateException(failures);
        }
            
        return this.insertInternal(rootKeys, rootToPartialDtos, rootToComplexPaths, rootDocInfoMap, rootToJsonPathPadding, arraySubDocOperation, executeWrapper);
    }  
    
    /**
     * Same flow as the IComplexKey version, but the parent's root comes from getRootId and its
     * keyPathMap entry from getId. getRootId must be non-null, otherwise the equals call below
     * throws NullPointerException.
     */
    public List<com.couchbase.client.java.json.JsonObject> insertUnderPartialDocument(final LinkedHashMap<? extends IBaseCouchbaseDTO, String> partialObjectToJsonPathMap, final IBaseSubCouchbaseDTO subDto, final ArraySubDocOperation arraySubDocOperation, final ExecuteWrapper executeWrapper) {
        
        if (subDto == null) {
            throw new CouchbaseAggregateException("Parent partial document can't be null.", new ArrayList<>());
        }
        
        if (partialObjectToJsonPathMap == null || partialObjectToJsonPathMap.isEmpty()) {
            return new ArrayList<>();
        }
        
        List<String> rootKeys = new ArrayList<>();
        Map<String, List<IBaseCouchbaseDTO>> rootToPartialDtos = new HashMap<>();
        Map<String, List<String>> rootToComplexPaths = new HashMap<>();
        List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
        String rootKeyForParent = subDto.getRootId();
        for (IBaseCouchbaseDTO partialDto : partialObjectToJsonPathMap.keySet()) {
            String partialKeyStr = this.getPartialKeyString(partialDto);
            String rootKeyStr = this.getRootKeyString(partialDto);
            if(!rootKeyForParent.equals(rootKeyStr)) {
                failures.add(createWrongInsertParentPathFailure(partialKeyStr, subDto.getId()));
                continue;
            }
            String complexPath = partialObjectToJsonPathMap.get(partialDto);
            if (complexPath == null || complexPath.trim().isEmpty()) {
                failures.add(createMissingInsertJsonPathFailure(partialKeyStr));
                continue;
            }
            if (!rootKeys.contains(rootKeyStr)) {
                rootKeys.add(rootKeyStr);
            }
            List<IBaseCouchbaseDTO> subDocList = rootToPartialDtos.get(rootKeyStr);
            List<String> complexPathList = rootToComplexPaths.get(rootKeyStr);
            if (subDocList == null) {
                subDocList = new ArrayList<>();
                rootToPartialDtos.put(rootKeyStr, subDocList);
                complexPathList = new ArrayList<>();
                rootToComplexPaths.put(rootKeyStr, complexPathList);
            }
            subDocList.add(partialDto);
            complexPathList.add(complexPath);
        }
        
        if (!failures.isEmpty()) {
            throw new CouchbaseAggregateException(failures);
        }
        
        Map<String, RootDocInfo> rootDocInfoMap = subDocAsyncLookupOperation.getRootDocInfo(rootKeys);
        Map<String, String> rootToJsonPathPadding = new HashMap<>();
        for (String rootKey : rootKeys) {
            RootDocInfo rootDocInfo = rootDocInfoMap.getOrDefault(rootKey, RootDocInfo.MISSING);
            Map<String, String> keyPathMap = rootDocInfo.getKeyPathMap();
            if (keyPathMap == null) {
                failures.add(createMissingKeyPathMapFailure(rootKey));
                continue;
            }
            String parentPadding = keyPathMap.get(subDto.getId());
            if(parentPadding == null) {
                failures.add(createMissingInsertParentEntityFailure(rootKey, subDto.getId()));
                continue;
            }
            rootToJsonPathPadding.put(rootKey, parentPadding);
        }
        if (!failures.isEmpty()) {
            throw new CouchbaseAggregateException(failures);
        }
            
        return this.insertInternal(rootKeys, rootToPartialDtos, rootToComplexPaths, rootDocInfoMap, rootToJsonPathPadding, arraySubDocOperation, executeWrapper);
    }  
    
    /**
     * Applies path-level updates to partial documents. Each SubDocUpdate's path is resolved to a
     * full path, its value converted, and it is expanded by the service into SubDocData items.
     * Work per root is then split so no request exceeds MAX_MUTATIONS. Returns each root's IKey
     * mapped to its final CAS as a decimal string; empty input returns an empty map.
     */
    public Map<IKey, String> updateSubDocuments(List<SubDocUpdate> updates, ExecuteWrapper executeWrapper) {
        if (updates == null || updates.isEmpty()) {
            return Collections.emptyMap();
        }
        
        List<String> rootKeys = new ArrayList<>();
        Map<String, List<SubDocUpdate>> rootToSubDocUpdates = new HashMap<>();
        // Only the first IKey seen per root string is kept; it is the key used in the returned
        // map.
        Map<String, IKey> rootKeyStringToKey = new HashMap<>();
        
        for (SubDocUpdate update : updates) {
            IKey rootKey = update.getRootKey();
            String rootKeyString = rootKey.getKeyString();
            if (!rootKeys.contains(rootKeyString)) {
                rootKeys.add(rootKeyString);
            }
            List<SubDocUpdate> subDocList = rootToSubDocUpdates.get(rootKeyString);
            if (subDocList == null) {
                subDocList = new ArrayList<>();
                rootToSubDocUpdates.put(rootKeyString, subDocList);
                rootKeyStringToKey.put(rootKeyString, rootKey);
            }
            subDocList.add(update);
        }
        
        List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
        Map<String, List<SubDocData>> rootToSubDocData = new HashMap<>();
        Map<String, Map<SubDocData, PendingUpdate>> rootToPendingUpdates = new HashMap<>();
        Map<String, RootDocInfo> rootDocInfoMap = subDocAsyncLookupOperation.getRootDocInfo(rootKeys);
        Map<String, Long> rootToCas = new HashMap<>();
        for (String rootKey : rootKeys) {
            RootDocInfo rootDocInfo = rootDocInfoMap.getOrDefault(rootKey, RootDocInfo.MISSING);
            Map<String, String> keyPathMap = rootDocInfo.getKeyPathMap();
            if (keyPathMap == null) {
                failures.add(createMissingKeyPathMapFailure(rootKey));
                continue;
            }
            List<SubDocUpdate> updatesList = rootToSubDocUpdates.get(rootKey);
            List<SubDocData> dataList = new ArrayList<>();
            rootToSubDocData.put(rootKey, dataList);
            // Identity-based so items match by reference: two equal SubDocData produced by
            // different updates still point to their own PendingUpdate.
            Map<SubDocData, PendingUpdate> pendingUpdates = new IdentityHashMap<>();
            rootToPendingUpdates.put(rootKey, pendingUpdates);
            for (SubDocUpdate update : updatesList) {
                try {
                    SubDocData data = update.getData();
                    IComplexKey key = update.getKey();
                    String jsonPath = data.getJsonPath();
                    String fullPath = jsonPath;
                    String partialKeyStr;
                    // Without a key, the path is walked upward until a level is registered in
                    // keyPathMap, the path runs empty or 64 steps are taken. Because i++ is
                    // evaluated only after a miss, i ends equal to the number of steps climbed,
                    // e.g. found on the second step gives i=2.
                    if (key == null) {
                        String parentPath = jsonPath;
                        // we try to find not more than 64 levels, 
                        // meaning that grandparent partial document can't be more than 64 levels above its descendant
                        int i = 1;
                        do {
                            parentPath = keyPathMapperService.getParentPath(parentPath);
                            partialKeyStr = keyPathMapperService.findKey(keyPathMap, parentPath);
                        } while (partialKeyStr == null && !parentPath.isEmpty() && (i++ < 64));
                        
                        // Failing to find an ancestor is not an error; the original path is used
                        // as given.
                        if (partialKeyStr == null || parentPath.isEmpty()) {
                            // no key has been found, the subDoc update is attempted with the original json path
                            fullPath = jsonPath;
                        } else {
                            // key has been found, the path to the partial document is reconstructed with the full path
                            parentPath = keyPathMap.get(partialKeyStr);
                            String subPath = keyPathMapperService.getPathSuffix(jsonPath, i);
                            fullPath = keyPathMapperService.getChildPath(parentPath, subPath);
                        }
                    } else {
                        // With an explicit key, jsonPath is relative to that partial, and a key
                        // missing from keyPathMap is reported and the update skipped.
                        partialKeyStr = key.getKeyString();
                        String parentPath = keyPathMap.get(partialKeyStr);
                        if (parentPath == null) {
                            failures.add(createMissingUpdateEntityFailure(rootKey, partialKeyStr));
                            continue;
                        }
                        fullPath = keyPathMapperService.getChildPath(parentPath, jsonPath);
                    }
                    Object value = data.getValue();
                    // Values are converted before expansion, so the service and PendingUpdate see
                    // Couchbase JSON types rather than plain Java objects.
                    Object couchbaseValue = this.toCouchbaseValue(value);
                    // One update can expand to several items; all of them point to the same
                    // PendingUpdate so its keyPathMap change is applied once per batch.
                    List<SubDocData> items = keyPathMapperService.getSubDocData(fullPath, couchbaseValue, update);
                    dataList.addAll(items);
                    PendingUpdate pendingUpdate = new PendingUpdate(fullPath, couchbaseValue, update);
                    for (SubDocData item : items) {
                        pendingUpdates.put(item, pendingUpdate);
                    }
                } catch (Exception e) {
                    failures.add(new CouchbaseAggregateException.Cause(update.getKeyString(), e));
                }
            }
            // CAS for the root comes from its first update, with null meaning 0.
            String lockVal = updatesList.get(0).getOptimisticLockingValue();
            rootToCas.put(rootKey, lockVal == null ? 0 : Long.parseLong(lockVal));
        }
        if (!failures.isEmpty()) {
            throw new CouchbaseAggregateException(failures);
        }
        
        Map<IKey, String> results = new HashMap<>();
        List<String> batchRootKeys = new ArrayList<>(rootKeys.size());
        for (String rootKey : rootKeys) {

            List<SubDocData> dataList = rootToSubDocData.get(rootKey);
            int updatesCount = dataList.size();

            RootDocInfo rootDocInfo = rootDocInfoMap.get(rootKey);
            // One slot is always taken by the keyPathMap replace, and a resource DTO reserves 4
            // more. E.g. 20 items on a plain root: 21 > 16, so they split into batches of 15 and
            // 5; on a resource root: 25 > 16, so 11 and 9.
            int maxExtra = 1;
            if(this.dataConsistencyProvider.isResourceDto(rootDocInfo)) {
                maxExtra += MAX_DC_MUTATIONS;
            }
            if (updatesCount + maxExtra > MAX_MUTATIONS) {
                IKey key = rootKeyStringToKey.get(rootKey);
                List<List<SubDocData>> batchList = split(dataList, MAX_MUTATIONS - maxExtra);
                for (List<SubDocData> batch : batchList) {
                    // Oversized roots are sent batch by batch, in order, each a separate request;
                    // the work is not atomic across batches, and a failing batch throws after
                    // earlier batches are already stored.
                    Map<IKey, String> batchResults = updateSubDocuments(List.of(rootKey), Map.of(rootKey, batch), rootToPendingUpdates, rootDocInfoMap, rootToCas, rootKeyStringToKey, executeWrapper);
                    results.putAll(batchResults);
                    // Each batch's new CAS becomes the expected CAS of the next one, so later
                    // batches pass the CAS check after the earlier writes; the result map ends
                    // with the last batch's value.
                    String newCas = batchResults.get(key);
                    if (newCas != null) {
                        rootToCas.put(rootKey, Long.parseLong(newCas));
                    }
                }
            } else {
                // Roots that fit in one request are sent together afterward in a single
                // getSubDocMutates call.
                batchRootKeys.add(rootKey);
            }

        }

        if (!batchRootKeys.isEmpty()) {
            Map<IKey, String> batchResults = updateSubDocuments(batchRootKeys, rootToSubDocData, rootToPendingUpdates,
                    rootDocInfoMap, rootToCas, rootKeyStringToKey, executeWrapper);
            results.putAll(batchResults);
        }

        return results;
    }

    /**
     * Sends one request per given root for the SubDocData in rootToSubDocData. It applies to
     * keyPathMap only the PendingUpdates referenced by these items and stores the new map back
     * into rootDocInfoMap so a following batch starts from it.
     */
    private Map<IKey, String> updateSubDocuments(List<String> rootKeys,
            Map<String, List<SubDocData>> rootToSubDocData,
            Map<String, Map<SubDocData, PendingUpdate>> rootToPendingUpdates,
            Map<String, RootDocInfo> rootDocInfoMap, Map<String, Long> rootToCas,
            Map<String, IKey> rootKeyStringToKey,
            ExecuteWrapper executeWrapper) {
        Map<String, List<String>> rootToInsertSubDocPaths = new HashMap<>();
        Map<String, List<String>> rootToUpdateSubDocPaths = new HashMap<>();
        Map<String, List<String>> rootToDeleteSubDocPaths = new HashMap<>();
        Map<String, List<JsonValue>> rootToUpdateSubDocJsons = new HashMap<>();
        Map<String, List<JsonValue>> rootToInsertSubDocJsons = new HashMap<>();
        Map<String, JsonObject> rootToNewKeyPathMap = new HashMap<>();
        for (String rootKey : rootKeys) {
            RootDocInfo rootDocInfo = rootDocInfoMap.get(rootKey);
            Map<String, String> keyPathMap = rootDocInfo.getKeyPathMap();
            Map<SubDocData, PendingUpdate> pendingUpdates = rootToPendingUpdates.get(rootKey);
            List<SubDocData> dataList = rootToSubDocData.get(rootKey);
            // LinkedHashSet removes the repeats caused by several items sharing one PendingUpdate
            // while keeping their first-seen order.
            Set<PendingUpdate> pendingUpdatesSet = new LinkedHashSet<>();
            for (SubDocData data : dataList) {
                PendingUpdate pendingUpdate = pendingUpdates.get(data);
                if (pendingUpdate != null) {
                    pendingUpdatesSet.add(pendingUpdate);
                }
            }
            for (PendingUpdate pendingUpdate : pendingUpdatesSet) {
                // The whole dataList is passed along with each pending update, so the service can
                // see every item of this batch while updating the map.
                keyPathMap = keyPathMapperService.updateKeyPathMapForSubDocUpdateOp(keyPathMap, pendingUpdate.getFullPath(), pendingUpdate.getCouchbaseValue(), pendingUpdate.getUpdate(), dataList);
            }
            rootToNewKeyPathMap.put(rootKey, JsonObject.from(keyPathMap));
            // Overwrites the shared RootDocInfo, keeping its deserialization type, so later
            // batches and dataConsistencyProvider see the updated map.
            rootDocInfoMap.put(rootKey, new RootDocInfo(keyPathMap, rootDocInfo.getDeserializationType()));
            // The insert, update and delete lists start empty; only dataConsistencyProvider can
            // fill them, while the caller's changes travel as SubDocData.
            List<String> toInsertSubDocPaths = new ArrayList<>();
            rootToInsertSubDocPaths.put(rootKey, toInsertSubDocPaths);
            List<JsonValue> toInsertValues = new ArrayList<>();
            rootToInsertSubDocJsons.put(rootKey, toInsertValues);
            List<String> toUpdateSubDocPaths = new ArrayList<>();
            rootToUpdateSubDocPaths.put(rootKey, toUpdateSubDocPaths);
            List<JsonValue> toUpdateValues = new ArrayList<>();
            rootToUpdateSubDocJsons.put(rootKey, toUpdateValues);
            List<String> toDeleteSubDocPaths = new ArrayList<>();
            rootToDeleteSubDocPaths.put(rootKey, toDeleteSubDocPaths);
        }
        this.dataConsistencyProvider.addSubDocMutations(rootKeys, rootDocInfoMap, rootToInsertSubDocPaths, rootToInsertSubDocJsons, rootToUpdateSubDocPaths, rootToUpdateSubDocJsons, rootToDeleteSubDocPaths);
        // SubDocData is passed through, so the request is keyPathMap replace, then any
        // data-consistency specs, then the caller's items.
        List<SubDocOperationResult<MutateInResult>> results = getSubDocMutates(rootKeys, rootToCas, rootToNewKeyPathMap, rootToInsertSubDocJsons, rootToUpdateSubDocJsons, rootToInsertSubDocPaths, rootToUpdateSubDocPaths, rootToDeleteSubDocPaths, rootToSubDocData, ArraySubDocOperation.APPEND, executeWrapper);
        // Each root string maps back to its stored IKey; the value is the new CAS written as a
        // decimal string.
        return results.stream()
                .collect(Collectors.toMap(r -> rootKeyStringToKey.get(r.getId()), r -> String.valueOf(r.getOperationResult().cas())));
    }

    /**
     * Shared second half of every insert: serializes each DTO, lets the service compute insert
     * paths, values and the new keyPathMap from the caller's path and the padding, then sends the
     * requests and builds the result documents like update does.
     */
    private List<com.couchbase.client.java.json.JsonObject> insertInternal(List<String> rootKeys,
            Map<String, List<IBaseCouchbaseDTO>> rootToPartialDtos,
            Map<String, List<String>> rootToComplexPaths,
            Map<String, RootDocInfo> rootDocInfoMap,
            Map<String, String> rootToJsonPathPadding,
            ArraySubDocOperation arraySubDocOperation, ExecuteWrapper execteWrapper) {
        List<JsonObject> resultDocuments = new ArrayList<>();
        
        // Assumes all roots passed validation, since rootDocInfoMap.get and getKeyPathMap are used
        // without null checks.
        List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
        Map<String, List<String>> rootToInsertSubDocPaths = new HashMap<>();
        Map<String, List<String>> rootToUpdateSubDocPaths = new HashMap<>();
        Map<String, List<String>> rootToDeleteSubDocPaths = new HashMap<>();
        Map<String, List<JsonValue>> rootToAddPartialJsons = new HashMap<>();
        Map<String, List<JsonValue>> rootToUpdatePartialJsons = new HashMap<>();
        Map<String, List<JsonObject>> rootToOriginalSubDocJsons = new HashMap<>();
        Map<String, Long> rootToCas = new HashMap<>();
        Map<String, JsonObject> rootToNewKeyPathMap = new HashMap<>();
        for (String rootKey : rootKeys) {
            RootDocInfo rootDocInfo = rootDocInfoMap.get(rootKey);
            Map<String, String> keyPathMap = rootDocInfo.getKeyPathMap();
            List<IBaseCouchbaseDTO> dtos = rootToPartialDtos.get(rootKey);
            List<String> insertToPaths = rootToComplexPaths.get(rootKey);
            String jsonPathPadding = rootToJsonPathPadding.get(rootKey);
            List<String> toInsertSubDocPaths = new ArrayList<>();
            rootToInsertSubDocPaths.put(rootKey, toInsertSubDocPaths);
            List<JsonObject> toInsertSubDocJsons = new ArrayList<>();
            List<JsonObject> originalSubDocJsons = new ArrayList<>();
            rootToOriginalSubDocJsons.put(rootKey, originalSubDocJsons);
            for (int index = 0; index < dtos.size(); index++) {
                IBaseCouchbaseDTO dto = dtos.get(index);
                // insertToPaths is index-aligned with dtos because both lists were filled in the
                // same loop by the callers.
                String insertToPath = insertToPaths.get(index);
                String partialKeyStr = this.getPartialKeyString(dto);
                JsonObject newPartialDocument;
                try {
                    newPartialDocument = JsonObject.fromJson(mapper.writeValueAsString(dto));
                } catch (JsonProcessingException e) {
                    failures.add(new CouchbaseAggregateException.Cause(partialKeyStr, e));
                    continue;
                }
                originalSubDocJsons.add(newPartialDocument);
                
                // A service failure is recorded for this DTO and the loop goes on; its JSON is
                // already in originalSubDocJsons, but any recorded failure throws before those are
                // used.
                try { 
                    keyPathMap = keyPathMapperService.updateKeyPathMapForInsertOp(keyPathMap, rootKey,
                            partialKeyStr, newPartialDocument, insertToPath, jsonPathPadding, 
                            toInsertSubDocJsons, toInsertSubDocPaths, arraySubDocOperation);
                } catch (Exception e) {
                    failures.add(new CouchbaseAggregateException.Cause(partialKeyStr, e));
                }
            }
            
            // Same CAS rule as update: the first DTO's value, with null meaning 0.
            String lockVal = dtos.get(0).getOptimisticLockingValue();
            rootToCas.put(rootKey, lockVal == null ? 0 : Long.parseLong(lockVal));
            rootToNewKeyPathMap.put(rootKey, JsonObject.from(keyPathMap));
            List<JsonValue> toInsertSubDocValues = new ArrayList<>();
            toInsertSubDocValues.addAll(toInsertSubDocJsons);
            rootToAddPartialJsons.put(rootKey, toInsertSubDocValues);
            List<String> toUpdateSubDocPaths = new ArrayList<>();
            rootToUpdateSubDocPaths.put(rootKey, toUpdateSubDocPaths);
            List<JsonValue> toUpdateSubDocValues = new ArrayList<>();
            rootToUpdatePartialJsons.put(rootKey, toUpdateSubDocValues);
            List<String> toDeleteSubDocPaths = new ArrayList<>();
            rootToDeleteSubDocPaths.put(rootKey, toDeleteSubDocPaths);
        }
        
        if (!failures.isEmpty()) {
            throw new CouchbaseAggregateException(failures);
        }
        
        this.dataConsistencyProvider.addSubDocMutations(rootKeys, rootDocInfoMap, rootToInsertSubDocPaths, rootToAddPartialJsons, rootToUpdateSubDocPaths, rootToUpdatePartialJsons, rootToDeleteSubDocPaths);
        
        // Unlike update and delete, the caller's array operation is passed through, deciding
        // append, prepend, insert or remove for insert paths ending in "[]".
        List<SubDocOperationResult<MutateInResult>> subDocMutations = getSubDocMutates(rootKeys, rootToCas, rootToNewKeyPathMap, rootToAddPartialJsons, rootToUpdatePartialJsons, rootToInsertSubDocPaths, rootToUpdateSubDocPaths, rootToDeleteSubDocPaths, arraySubDocOperation, execteWrapper);
        
        manipulateMutateResults(resultDocuments, rootToPartialDtos, rootToOriginalSubDocJsons, subDocMutations);
        
        return resultDocuments;
    }
	
	/**
	 * The failure builders below each wrap an IllegalStateException in a Cause keyed by the root
	 * or partial key, so the aggregate exception names which item failed.
	 */
	private CouchbaseAggregateException.Cause createMissingKeyPathMapFailure(String rootKey) {
        IllegalStateException ise = new IllegalStateException(new StringBuilder()
                .append("keyPathMap doesn't exists, this document doesn't support partial document read/write: ")
                .append(rootKey)
                .toString());
        return new CouchbaseAggregateException.Cause(rootKey, ise);
    }
	
	/**
	 * Used when a root's keyPathMap has no entry for the root key itself, which
	 * insertUnderRootDocument needs as padding.
	 */
	private CouchbaseAggregateException.Cause createMissingRootDocumentEntryFailure(String rootKey) {
        IllegalStateException ise = new IllegalStateException(new StringBuilder()
                .append("keyPathMap doesn't have the root document entry: ")
                .append(rootKey)
                .toString());
        return new CouchbaseAggregateException.Cause(rootKey, ise);
    }

    private CouchbaseAggregateException.Cause createMissingUpdateEntityFailure(String rootKey, String partialKey) {
        IllegalStateException ise = new IllegalStateException(new StringBuilder()
                .append("Partial document \"")
                .append(partialKey)
                .append("\" doesn't exist in the root document \"")
                .append(rootKey)
                .append("\". Unable to update the partial document.")
                .toString());
        return new CouchbaseAggregateException.Cause(partialKey, ise);
    }
    
    private CouchbaseAggregateException.Cause createMissingDeleteEntityFailure(String rootKey, String partialKey) {
        IllegalStateException ise = new IllegalStateException(new StringBuilder()
                .append("Partial document \"")
                .append(partialKey)
                .append("\" doesn't exist in the root document \"")
                .append(rootKey)
                .append("\". Unable to delete the partial document.")
                .toString());
        return new CouchbaseAggregateException.Cause(partialKey, ise);
    }

    private CouchbaseAggregateException.Cause createMissingInsertJsonPathFailure(String partialKey) {
        IllegalStateException ise = new IllegalStateException(new StringBuilder()
                .append("Missing JSON path parameter to insert partial document \"")
                .append(partialKey)
                .append("\"")
                .toString());
        return new CouchbaseAggregateException.Cause(partialKey, ise);
    }
    
    /**
     * Reports both the child's key and the parent's key when they resolve to different root
     * documents.
     */
    private CouchbaseAggregateException.Cause createWrongInsertParentPathFailure(String partialKey, String parentKey) {
        IllegalStateException ise = new IllegalStateException(new StringBuilder()
                .append("Partial document \"")
                .append(partialKey)
                .append("\" and its parent partial document \"")
                .append(parentKey)
                .append("\" belong to different root documents.")
                .toString());
        return new CouchbaseAggregateException.Cause(partialKey, ise);
    }
	
	/**
	 * The partial key appears twice in the message: once as the missing parent and once as the
	 * insert target.
	 */
	private CouchbaseAggregateException.Cause createMissingInsertParentEntityFailure(String rootKey, String partialKey) {
        IllegalStateException ise = new IllegalStateException(new StringBuilder()
                .append("Partial document \"")
                .append(partialKey)
                .append("\" doesn't exist in the root document \"")
                .append(rootKey)
                .append("\". Unable to insert other partial documents within \"")
                .append(partialKey)
                .append("\".")
                .toString());
        return new CouchbaseAggregateException.Cause(partialKey, ise);
    }
	
	/**
	 * Pairs a mutation result with the root key it belongs to; the batch methods rely on this id
	 * to find their per-root data.
	 */
	private SubDocOperationResult<MutateInResult> buildSubDocOperationResult(String id,
			MutateInResult mutateInResult) {
		SubDocOperationResult<MutateInResult> subDocOperationResult = new SubDocOperationResult<>();
		subDocOperationResult.setId(id);
		subDocOperationResult.setOperationResult(mutateInResult);
		return subDocOperationResult;
	}
	
	/**
	 * A configured durability level takes precedence; otherwise the persistTo and replicateTo
	 * settings are used.
	 */
	private void setDurability(MutateInOptions options) {
	    if(this.isDurabilityLevel()) {
	        options.durability(this.getDurabilityLevel());
	    }else {
	        options.durability(this.getPersistTo(), this.getReplicateTo());
	    }
	}
	
	/**
	 * Converts a value for sub-document storage. Strings, numbers and booleans pass through; lists
	 * become JsonArray with each element converted recursively; Temporal values become the
	 * mapper's text form without the surrounding quotes; anything else becomes a JsonObject
	 * through the mapper.
	 */
	private Object toCouchbaseValue(Object value) {
        try {
            if (isSimple(value)) {
                return value;
            }
            if (value instanceof List) {
                List<?> valuesList = (List<?>) value;
                return JsonArray.from(valuesList.stream()
                        .map(this::toCouchbaseValue)
                        .collect(Collectors.toList()));
            }
            if (value instanceof Temporal) {
                // serialize with the configured ObjectMapper to get its datetime format
                String stringValue = mapper.writeValueAsString(value);
                // strip the "" from the json string representation 
                return stringValue.substring(1, stringValue.length() - 1);
            }
            // value is an object
            return JsonObject.fromJson(mapper.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            // Wrapped as unchecked so it can leave lambdas such as the list mapping;
            // updateSubDocuments catches it per update.
            throw new IllegalStateException(e);
        }
    }
	
	/**
	 * Only String, Number and Boolean count as simple; null and other types such as Character are
	 * not.
	 */
	private boolean isSimple(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return true;
        }
        return false;
    }
	
	/**
	 * Splits into consecutive subList views of batchSize, the last one possibly shorter. E.g. size
	 * 20, batchSize 15: batchesNum=1 and a remainder of 5, giving [0,15) and [15,20). batchSize
	 * must be positive, otherwise the division throws ArithmeticException.
	 */
	private <T> List<List<T>> split(List<T> list, int batchSize) {
        int size = list.size();
        int batchesNum = size / batchSize;
        // True when size is not a multiple of batchSize, which adds one shorter final batch.
        boolean reminder = (size % batchSize) > 0;
        List<List<T>> batches = new ArrayList<>(batchesNum + (reminder ? 1 : 0));
        for (int i = 0; i < batchesNum; i++) {
            // subList returns views backed by the original list, so that list must not change
            // while the batches are in use.
            List<T> batch = list.subList(batchSize * i, batchSize * (i + 1));
            batches.add(batch);
        }
        if (reminder) {
            List<T> batch = list.subList(batchSize * batchesNum, size);
            batches.add(batch);
        }
        return batches;
    }
}
