/*
 * Reads parts of Couchbase documents with sub-document lookups against a root document that holds
 * a "keyPathMap" object, which maps key strings to one or more comma-separated JSON paths inside
 * that document. Each lookup builds a list of LookupInSpec entries and, in its
 * SubDocOperationResult, a map from each requested path to its spec index, so results are later
 * read by path rather than by position. Batches start one lookup per root key, join them all, and
 * turn every failure into one CouchbaseAggregateException. Reading partial documents by complex
 * key takes two rounds: first the keyPathMap entries are fetched to resolve paths, then the
 * sub-documents at those paths.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.couchbase.client.core.error.subdoc.PathNotFoundException;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.LookupInOptions;
import com.couchbase.client.java.kv.LookupInResult;
import com.couchbase.client.java.kv.LookupInSpec;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CouchbaseAsyncSubDocLookupOperation extends CouchbaseAsyncOperationBase implements ICouchbaseAsyncSubDocLookupOperation{
	

	private static final Logger LOGGER = LoggerFactory.getLogger(CouchbaseAsyncSubDocLookupOperation.class);
	
	public CouchbaseAsyncSubDocLookupOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
		super(couchbaseAsyncOperationFields);
	}
	
	@Override
	public CompletableFuture<LookupInResult> getKeyPathMapCompletableFuture(String rootKey) {
		// Fetches the whole keyPathMap as spec 0; the caller reads it by that index.
		String path = "keyPathMap";
		List<LookupInSpec> specs = Collections.singletonList(LookupInSpec.get(path));
	
		return performLookupInOperation(rootKey, specs);
	}
	
	
	@Override
	public CompletableFuture<LookupInResult> getKeyPathMapEntries(String rootKey, Collection<IComplexKey> complexKeys) {
		// Spec 0 tests whether keyPathMap exists, so a caller can tell a missing map from a
		// missing entry; the entry for the i-th key in iteration order is at index i + 1.
		List<LookupInSpec> specs = new ArrayList<>();
		specs.add(LookupInSpec.exists("keyPathMap"));
		for (IComplexKey key : complexKeys) {
			specs.add(LookupInSpec.get(new StringBuilder("keyPathMap").append(".").append(key.getKeyString())
					.toString()));
				}
		return performLookupInOperation(rootKey, specs);

	}
	
	
	private CompletableFuture<SubDocOperationResult<LookupInResult>> getKeyPathMapSubDocOperationResult(String rootKey) {
		List<LookupInSpec> specs = Collections.singletonList(LookupInSpec.get("keyPathMap"));
		// Maps "keyPathMap" to spec 0 so getContent and getKeyPathMap can find the result by path.
		Map<String, Integer> props = new HashMap<>();
		props.put("keyPathMap", 0);

		return performLookupInOperation(rootKey, specs).thenApply(
				lookupInResult -> buildSubDocOperationResult(rootKey, lookupInResult, props));
	}
	
	private CompletableFuture<SubDocOperationResult<LookupInResult>> getRootDocInfoOerationResult(String rootKey) {
		// Spec order and the index map must agree: keyPathMap is read at 0 and deserializationType
		// at 1.
		List<LookupInSpec> specs = List.of(LookupInSpec.get("keyPathMap"),LookupInSpec.get("deserializationType"));
		Map<String, Integer> props = Map.of("keyPathMap",0,"deserializationType",1);
		return performLookupInOperation(rootKey, specs).thenApply(
				lookupInResult -> buildSubDocOperationResult(rootKey, lookupInResult, props));
	}

	private CompletableFuture<SubDocOperationResult<LookupInResult>> getKeyPathMapEntriesSubDocOperationResult(String rootKey, Collection<IComplexKey> complexKeys) {
		List<LookupInSpec> specs = new ArrayList<>();
		// For keys A and B this builds specs [exists keyPathMap, get keyPathMap.A, get
		// keyPathMap.B] and the map {keyPathMap=0, keyPathMap.A=1, keyPathMap.B=2};
		// getContentAsBoolean reads index 0 as the existence flag. Two keys with the same key
		// string give two specs, but the map keeps only the later index.
		int index = 0;
		Map<String, Integer> keyIndexPathMapping = new HashMap<>();
		specs.add(LookupInSpec.exists("keyPathMap"));
		keyIndexPathMapping.put("keyPathMap", index);
		for (IComplexKey key : complexKeys) {
			String path = new StringBuilder("keyPathMap").append(".").append(key.getKeyString()).toString();
			specs.add(LookupInSpec.get(path));
			index++;
			keyIndexPathMapping.put(path, index);
		}
		return performLookupInOperation(rootKey, specs).thenApply(
				lookupInResult -> buildSubDocOperationResult(rootKey, lookupInResult, keyIndexPathMapping));
	}

	
	@Override
	public CompletableFuture<LookupInResult> getSubDocs(String docId, Collection<String> subDocPaths){
	     
		// One get spec per path, in the collection's iteration order, so result index i belongs to
		// the i-th path.
		List<LookupInSpec> lookupInSpecs = subDocPaths.stream().map(LookupInSpec::get).collect(Collectors.toList());
		
		return performLookupInOperation(docId, lookupInSpecs);
	}
	
	@Override
	public LookupInResult getSubDocsResults(String docId, Collection<String> subDocPaths) {
		// The list is synchronized because the exceptionally callback may run on a driver thread
		// rather than the caller's.
		List<CouchbaseAggregateException.Cause> failures = Collections.synchronizedList(new ArrayList<CouchbaseAggregateException.Cause>());
		List<LookupInSpec> lookupInSpecs = subDocPaths.stream().map(LookupInSpec::get).collect(Collectors.toList());
		return getLookupInResult(docId, failures, lookupInSpecs);
	}


	@Override
	public LookupInResult getLookupInResult(String docId, List<CouchbaseAggregateException.Cause> failures,
			List<LookupInSpec> lookupInSpecs) {
		LookupInResult lookupInResult;
		// A failed lookup is recorded with its document id and turned into a null result, so join
		// returns instead of throwing and the failure surfaces as CouchbaseAggregateException. Any
		// cause already in the passed list also makes this method throw, even when the lookup
		// succeeds.
		CompletableFuture<LookupInResult> cf = performLookupInOperation(docId, lookupInSpecs)
				.exceptionally(ex -> {
					failures.add(new CouchbaseAggregateException.Cause(docId, ex));
					return null;
				});
		
		lookupInResult = cf.join();
		if(!failures.isEmpty()) {
			throw new CouchbaseAggregateException(failures);
		}
		return lookupInResult;
	}
	
	private CompletableFuture<SubDocOperationResult<LookupInResult>> getSubDocsOperationResult(String rootKey, Collection<String> subDocPaths){
		
		Map<String, Integer> keyIndexPathMapping = new HashMap<>();
		List<LookupInSpec> lookupInSpecs = new ArrayList<>();
		// Index and spec are assigned in the same loop, so the path-to-index map stays right
		// whatever order a set-backed collection yields.
		int index = 0;
		for(String subDocPath:subDocPaths) {
			keyIndexPathMapping.put(subDocPath, index++);
			lookupInSpecs.add(LookupInSpec.get(subDocPath));
		}
		
		return performLookupInOperation(rootKey, lookupInSpecs).thenApply(
				lookupInResult -> buildSubDocOperationResult(rootKey, lookupInResult, keyIndexPathMapping));
	}
	
	
	private CompletableFuture<SubDocOperationResult<LookupInResult>>  getAsyncLookupCompletableFuture(String rootKey, 
			                            Collection<IComplexKey> complexKeys, Collection<String> subDocPaths) {
		
		// Complex keys win over sub-document paths when both are given; with neither, for example
		// when the callers pass empty maps and get(key) returns null, the whole keyPathMap is
		// read.
		if (complexKeys != null && !complexKeys.isEmpty()) {
			
			return getKeyPathMapEntriesSubDocOperationResult(rootKey, complexKeys);
		}
		else if (subDocPaths != null && !subDocPaths.isEmpty()){
			
			return getSubDocsOperationResult(rootKey, subDocPaths);
		}
		else {
		
			return getKeyPathMapSubDocOperationResult(rootKey);
		}
		
	}
	
	

	private List<SubDocOperationResult<LookupInResult>> getSubDocLookups(List<String> rootKeys,
			Map<String, Collection<IComplexKey>> rootToComplexKeys,
			Map<String, Collection<String>> rootToSubDocPaths) {
		List<CouchbaseAggregateException.Cause> failures = Collections.synchronizedList(new ArrayList<CouchbaseAggregateException.Cause>());

		List<SubDocOperationResult<LookupInResult>> lookups = new ArrayList<>();
		List<CompletableFuture<SubDocOperationResult<LookupInResult>>> allFutures = new ArrayList<>();
		try {
			// All lookups are started before any is joined, so they run concurrently.
			for (String key : rootKeys) {

				CompletableFuture<SubDocOperationResult<LookupInResult>> cf = getAsyncLookupCompletableFuture(key,
						rootToComplexKeys.get(key), rootToSubDocPaths.get(key)).exceptionally(ex -> {
							failures.add(new CouchbaseAggregateException.Cause(key, ex));
							return null;
						});
				allFutures.add(cf);
			}
			// Joining in start order means entry i belongs to rootKeys[i]; the catch also covers
			// exceptions thrown while building a lookup, recorded without a key.
			lookups = allFutures.stream().map(CompletableFuture::join).collect(Collectors.toList());
		} catch (Exception e) {
			failures.add(new CouchbaseAggregateException.Cause(e));
		}
		if (!failures.isEmpty())
			throw new CouchbaseAggregateException(failures);

		return lookups;
	}
	
	/**
	 * Same start-all-then-join pattern as getSubDocLookups, but each root reads both keyPathMap
	 * and deserializationType.
	 */
	private List<SubDocOperationResult<LookupInResult>> getRootDocInfoLookups(List<String> rootKeys) {
		List<CouchbaseAggregateException.Cause> failures = Collections.synchronizedList(new ArrayList<CouchbaseAggregateException.Cause>());

		List<SubDocOperationResult<LookupInResult>> lookups = new ArrayList<>();
		List<CompletableFuture<SubDocOperationResult<LookupInResult>>> allFutures = new ArrayList<>();
		try {
			for (String key : rootKeys) {

				CompletableFuture<SubDocOperationResult<LookupInResult>> cf = getRootDocInfoOerationResult(key)
						.exceptionally(ex -> {
							failures.add(new CouchbaseAggregateException.Cause(key, ex));
							return null;
						});
				allFutures.add(cf);
			}
			lookups = allFutures.stream().map(CompletableFuture::join).collect(Collectors.toList());
		} catch (Exception e) {
			failures.add(new CouchbaseAggregateException.Cause(e));
		}
		if (!failures.isEmpty())
			throw new CouchbaseAggregateException(failures);

		return lookups;
	}
	

	@Override
	public Map<String, Map<String, String>> getKeyPathMap(List<String> rootKeys) {
		
		// Empty maps send every root down the whole-keyPathMap branch. A document that does not
		// exist fails the batch, while one without keyPathMap is left out of the result and only
		// logged.
		List<SubDocOperationResult<LookupInResult>> lookups = getSubDocLookups(rootKeys, Collections.emptyMap(), Collections.emptyMap());
		Map<String, Map<String, String>> keyPathMaps = new HashMap<>();
		for (SubDocOperationResult<LookupInResult> lookup : lookups) {
			Map<String, String> keyPathMap = getKeyPathMap(lookup);
			if (keyPathMap != null) {
				keyPathMaps.put(getId(lookup), keyPathMap);
			}
		}
		return keyPathMaps;
	}


	@Override
	public Map<String, String> getKeyPathMap(String rootKey) {
		// Returns null when the document has no keyPathMap; the assert is checked only when
		// assertions are enabled.
		List<SubDocOperationResult<LookupInResult>> lookups = getSubDocLookups(Collections.singletonList(rootKey),
				Collections.emptyMap(), Collections.emptyMap());
		assert (lookups != null && lookups.size() == 1);
		SubDocOperationResult<LookupInResult> lookup = lookups.get(0);

		return getKeyPathMap(lookup);
	}
	
	@Override
	public Map<String, RootDocInfo> getRootDocInfo(List<String> rootKeys){
		// keyPathMap may be null in a RootDocInfo; deserializationType is read as optional, so its
		// absence gives null without logging.
		List<SubDocOperationResult<LookupInResult>> lookups = getRootDocInfoLookups(rootKeys);
		Map<String, RootDocInfo> result = new HashMap<>();
		for (SubDocOperationResult<LookupInResult> lookup : lookups) {
			Map<String, String> keyPathMap = getKeyPathMap(lookup);
			String deserializationType = getContentAsString(lookup, "deserializationType", true);
			result.put(getId(lookup), new RootDocInfo(keyPathMap, deserializationType));
		}
		return result;
	}
	

	public List<JsonObject> get(List<IComplexKey> partialKeys) {
		List<JsonObject> resultDocuments = new ArrayList<>();
		// Null or empty input returns an empty list without any lookup.
		if (partialKeys == null || partialKeys.isEmpty())
			return resultDocuments;

		List<String> rootKeys = new ArrayList<>();
		Map<String, Collection<IComplexKey>> rootToComplexKeys = new HashMap<>();
		for (IComplexKey partialKey : partialKeys) {
			String rootKey = partialKey.getRootKey().getKeyString();
			// rootKeys keeps first-seen order without duplicates, so each root document is looked
			// up once however many of its keys are requested.
			if (!rootKeys.contains(rootKey)) {
				rootKeys.add(rootKey);
			}
			Collection<IComplexKey> subKeySet = rootToComplexKeys.get(rootKey);
			if (subKeySet == null) {
				subKeySet = new HashSet<>();
				rootToComplexKeys.put(rootKey, subKeySet);
			}
			subKeySet.add(partialKey);
		}

		// First round: for every root, whether keyPathMap exists plus the entry of each requested
		// key.
		List<SubDocOperationResult<LookupInResult>> subDocLookups = getSubDocLookups(rootKeys, rootToComplexKeys, Collections.emptyMap());
		List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
		// The list is reused for the second round and then holds only roots with at least one
		// resolved path.
		rootKeys.clear();
		Map<String, Collection<String>> rootToSubDocPaths = new HashMap<>();
		Map<String, Map<String, IComplexKey>> rootToSubDocPathsToKey = new HashMap<>();
		for (SubDocOperationResult<LookupInResult> lookupInResult : subDocLookups) {
			String rootKey = getId(lookupInResult);
			boolean mapExists = getContentAsBoolean(lookupInResult, "keyPathMap");
			// A root without keyPathMap is recorded and the loop goes on, so all such roots are
			// reported together before anything else is read.
			if (!mapExists) {
				failures.add(createMissingKeyPathMapFailure( rootKey));
				continue;
			}
			Collection<IComplexKey> requestedComplexKeys = rootToComplexKeys.get(rootKey);

			Collection<String> subPathSet = new HashSet<>();
			Map<String, IComplexKey> subDocPathsToKey = new HashMap<>();

			for (IComplexKey complexKey : requestedComplexKeys) {
				String subPath = getContentAsString(lookupInResult, new StringBuilder("keyPathMap").append(".").append(complexKey.getKeyString()).toString(), false);
				// A key with no entry in keyPathMap is skipped: it gets no failure and no
				// document, only the error logged by getContentAsString.
				if (subPath == null) {
					continue;
				}
				// When an entry lists several paths the shortest is used; for "a.b,a" sorting by
				// length gives "a". Arrays.sort on objects is stable, so of equal-length paths the
				// first listed wins.
				if (subPath.contains(",")) {
					String[] paths = subPath.split(",");
					Arrays.sort(paths, Comparator.comparing(String::length));
					subPath = paths[0];
				}
				if (LOGGER.isDebugEnabled())
					LOGGER.debug(String.format("Using path: %s", subPath));
				subPathSet.add(subPath);
				// If two keys resolve to the same path, one sub-document is read and it carries
				// the id of the key seen last.
				subDocPathsToKey.put(subPath, complexKey);
			}
			if (!subPathSet.isEmpty()) {
				rootKeys.add(rootKey);
				rootToSubDocPaths.put(rootKey, subPathSet);
				rootToSubDocPathsToKey.put(rootKey, subDocPathsToKey);
			}
		}
		if (!failures.isEmpty())
			throw new CouchbaseAggregateException(failures);

		// Second round: each remaining root is looked up once with all its resolved paths; an
		// empty rootKeys list yields no lookups and an empty result.
		List<SubDocOperationResult<LookupInResult>> subDocPathlookups = getSubDocLookups(rootKeys, Collections.emptyMap(),
				rootToSubDocPaths);
		failures.clear();
		for (SubDocOperationResult<LookupInResult> subDocOperationResult : subDocPathlookups) {
			String rootKey = getId(subDocOperationResult);
			Collection<String> requestedSubPaths = rootToSubDocPaths.get(rootKey);
			Map<String, IComplexKey> subDocPathsToKey = rootToSubDocPathsToKey.get(rootKey);
			for (String subPath : requestedSubPaths) {
				JsonObject subDoc = getContent(subDocOperationResult, subPath, false);
				// A path taken from keyPathMap that cannot be read means the map and document
				// disagree, so it is reported instead of skipped.
				if (subDoc == null) {
					failures.add(createMissingSubDocFailure(rootKey, subPath));
					continue;
				}
				String docId = subDocPathsToKey.get(subPath).getKeyString();
				// Every document read from one root gets that root's single CAS from the lookup
				// result.
				resultDocuments.add(createJsonObject(docId, subDoc, subDocOperationResult.getOperationResult().cas(), 0));
			}
		}
		if (!failures.isEmpty())
			throw new CouchbaseAggregateException(failures);

		return resultDocuments;
	}

	private String getId(SubDocOperationResult<LookupInResult> subDocOperationResult) {
		return subDocOperationResult.getId();
	}
	
	private JsonObject getContent(SubDocOperationResult<LookupInResult> subDocLookupInOperationResult, String subPath, boolean optional) {
		// Resolves the path to its spec index through the stored map; a path that was never
		// requested gives null without touching the result, and PathNotFoundException gives null,
		// logged only when the path is not optional.
		return Optional.ofNullable(subDocLookupInOperationResult).map(SubDocOperationResult::getOperationMapper).map(map -> map.get(subPath)).filter(Objects::nonNull)
			.map(index -> {
				try {
					return subDocLookupInOperationResult.getOperationResult().contentAsObject(index);
				} catch (PathNotFoundException ex) {
					if (!optional) {
						LOGGER.error("PathNotFoundException", ex);
					}
					return null;
				}
	
			})
			.orElse(null);
	}
	
	
		private String getContentAsString(SubDocOperationResult<LookupInResult> subDocLookupInOperationResult, String subPath, boolean optional) {
			// Same lookup-by-path as getContent, but decodes the value as a String.
			return Optional.ofNullable(subDocLookupInOperationResult).map(SubDocOperationResult::getOperationMapper).map(map -> map.get(subPath)).filter(Objects::nonNull)
				.map(index -> {
					try {
						return subDocLookupInOperationResult.getOperationResult().contentAs(index, String.class);
					} catch (PathNotFoundException ex) {
						if (!optional) {
							LOGGER.error("PathNotFoundException", ex);
						}
						return null;
					}
		
				})
				.orElse(null);
		}
		
		
		private Boolean getContentAsBoolean(SubDocOperationResult<LookupInResult> subDocLookupInOperationResult, String subPath) {
			// Reads the existence flag at the index mapped to the path; a path not in the map
			// counts as false.
			return Optional.ofNullable(subDocLookupInOperationResult.getOperationMapper()).map(map -> map.get(subPath)).filter(Objects::nonNull)
				.map(subDocLookupInOperationResult.getOperationResult()::exists).orElse(false);
		}
		
    /**
     * Get partial documents within a given root key complex key using provided
     * json paths objects.
     *
     * @param parentKey the key that references this document
     * @param jsonPaths list of json paths to other partial documents from the
     *                  provided key
     * @return the partial documents found at the given paths
     */
	public List<JsonObject> get(IKey parentKey, List<String> jsonPaths) {
		List<JsonObject> resultDocuments = new ArrayList<>();
		// An empty path list returns at once without reading the root document.
		if (jsonPaths.isEmpty()) {
			return resultDocuments;
		}
		String rootKey = getRootKeyString(parentKey);
		List<String> rootKeys = new ArrayList<>();
		rootKeys.add(rootKey);
		// Reads the whole keyPathMap of the single root, because the inverse lookup below needs
		// every entry.
		Map<String, Map<String, String>> keyPathMaps = getKeyPathMap(rootKeys);
		List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();


		// Without a keyPathMap nothing can be resolved, so this throws at once rather than
		// collecting more causes.
		if (!keyPathMaps.containsKey(rootKey)) {
			failures.add(createMissingKeyPathMapFailure(rootKey));
			throw new CouchbaseAggregateException(failures);
		}


		Map<String, String> keyPathMap = keyPathMaps.get(rootKey);

		String parentPadding = keyPathMap.get(parentKey.getKeyString());

		if (parentPadding == null) {
			failures.add(createMissingGetParentEntityFailure(rootKey, parentKey.getKeyString()));
			throw new CouchbaseAggregateException(failures);
		}

		// A parent entry can list several comma-separated paths. The shortest one is used, as in
		// the other get method.
		if (parentPadding.contains(",")) {
			String[] parentPaths = parentPadding.split(",");
			Arrays.sort(parentPaths, Comparator.comparing(String::length));
			parentPadding = parentPaths[0];
		}

		// An empty parent path means the parent sits at the document root and needs no prefix;
		// otherwise "orders" becomes "orders.", so a requested "items[0]" resolves to
		// "orders.items[0]".
		if(!parentPadding.isEmpty()){
			parentPadding = String.format("%s.", parentPadding);
		}

		Map<String, String> pathToIdMap = new HashMap<>();
		// Inverts keyPathMap so every listed path, not just the shortest, leads back to its key;
		// when two keys list the same path, the one iterated later wins, and HashMap order is
		// unspecified.
		for (Map.Entry<String, String> entry : keyPathMap.entrySet()) {
			String key = entry.getKey();
			String originalPath = entry.getValue();
			String[] paths = originalPath.split(",");
			for(String path : paths) {
				pathToIdMap.put(path, key);
			}
		}

		Map<String, Collection<String>> rootToSubDocPaths = new HashMap<>();
		Collection<String> subPathSet = new HashSet<>();
		Collection<String> toGetKeySet = new HashSet<>();
		rootToSubDocPaths.put(rootKey, subPathSet);
		for (String jsonPath : jsonPaths) {
			String toGetPath = parentPadding + jsonPath;
			// Requested paths with no keyPathMap entry are skipped silently.
			if(!pathToIdMap.containsKey(toGetPath)){
				continue;
			}
			String key = pathToIdMap.get(toGetPath);

			// Each key is fetched once; if several requested paths lead to the same key, the first
			// in jsonPaths order is used.
			if(toGetKeySet.contains(key)){
				continue;
			}
			subPathSet.add(toGetPath);
			toGetKeySet.add(key);
		}
		// When nothing matched, no second lookup is made.
		if (subPathSet.isEmpty()) {
			return resultDocuments;
		}
		// rootKeys still holds only this root, so exactly one result comes back.
		List<SubDocOperationResult<LookupInResult>> subDocPathlookups = getSubDocLookups(rootKeys, Collections.emptyMap(), rootToSubDocPaths);
		assert (subDocPathlookups != null && subDocPathlookups.size() == 1);
		SubDocOperationResult<LookupInResult> subDocPathlookup = subDocPathlookups.get(0);
		for (String subPath : subPathSet) {
			JsonObject subDoc = getContent(subDocPathlookup, subPath, false);
			if (subDoc == null) {
				failures.add(createMissingSubDocFailure(rootKey, subPath));
				continue;
			}
			// The document id comes from the inverted map, so it is the key that owns this exact
			// path.
			String docId = pathToIdMap.get(subPath);
			resultDocuments.add(createJsonObject(docId, subDoc, subDocPathlookup.getOperationResult().cas(), 0));
		}
		if (!failures.isEmpty())
			throw new CouchbaseAggregateException(failures);

		return resultDocuments;
	}



	/**
	 * Builds the cause used when a root document has no keyPathMap, keyed by the root key.
	 */
	private CouchbaseAggregateException.Cause createMissingKeyPathMapFailure( String rootKey) {
		IllegalStateException ise = new IllegalStateException(new StringBuilder("keyPathMap doesn't exists, this document doesn't support partial document read/write: ").append(rootKey).toString());
		return new CouchbaseAggregateException.Cause(rootKey, ise);
	}
	
	/**
	 * Builds the cause used when a path named in keyPathMap cannot be read from the document.
	 */
	private CouchbaseAggregateException.Cause createMissingSubDocFailure(String rootKey, String path) {
		IllegalStateException ise = new IllegalStateException(new StringBuilder("SubDoc path \"").append(path).append("\" can't be reached, this document's keyPathMap is corrupted: ").append(rootKey).toString());
		return new CouchbaseAggregateException.Cause(rootKey, ise);
	}

	private CouchbaseAggregateException.Cause createMissingGetParentEntityFailure(String rootKey, String partialKey) {
		IllegalStateException ise = new IllegalStateException(new StringBuilder("Key \"").append(partialKey).append("\" doesn't exist in the root document \"").append(rootKey).append("\". Unable to get other partial" +
				" documents within \"").append(partialKey).append("\".").toString());
		// Unlike the other two builders, this cause is keyed by the partial key, not the root key.
		return new CouchbaseAggregateException.Cause(partialKey, ise);
	}

	private String getRootKeyString(IKey key) {
		// A complex key acting as root is its own root document; any other complex key defers to
		// its root key, and a plain key is used as it stands.
		if (key instanceof IComplexKey) {
			IComplexKey complexKey = ((IComplexKey) key);
			if (complexKey.isActingRoot()) {
				return complexKey.getKeyString();
			} else {
				return complexKey.getRootKey().getKeyString();
			}
		} else {
			return key.getKeyString();
		}
	}
	
	
	/**
	 * Every lookup in this class goes through here, so the timeout, read as milliseconds from
	 * providerProperties (2500 gives 2.5 s), and the retry strategy apply to all of them.
	 */
	private CompletableFuture<LookupInResult> performLookupInOperation(String rootKey, List<LookupInSpec> specs){
		
		return getAsyncCol(client).lookupIn(rootKey, specs,
				LookupInOptions.lookupInOptions().timeout(Duration.of(providerProperties.getTimeout(), ChronoUnit.MILLIS)).retryStrategy(getRetryStrategy()));    
		
	}

	/**
	 * Pairs the root key and raw result with the path-to-index map that getContent and its
	 * siblings use to find a spec's result by path.
	 */
	private SubDocOperationResult<LookupInResult> buildSubDocOperationResult(String rootKey,
			LookupInResult lookupInResult, Map<String, Integer> operationPathMapper) {
		SubDocOperationResult<LookupInResult> subDocOperationResult = new SubDocOperationResult<>();
		subDocOperationResult.setId(rootKey);
		subDocOperationResult.setOperationResult(lookupInResult);
		subDocOperationResult.setOperationMapper(operationPathMapper);
		return subDocOperationResult;
	}
	
	private Map<String, String> getKeyPathMap(SubDocOperationResult<LookupInResult> lookup) {
		// Returns null when keyPathMap was not requested or is absent from the document.
		JsonObject map = getContent(lookup, "keyPathMap", false);
		if (map == null) {
			return null ;
		}
		// Values are turned into strings with String.valueOf, so a number 5 becomes "5" and a JSON
		// null becomes "null".
		return map.toMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));
	}


}
