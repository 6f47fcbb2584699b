/*
 * Keeps, inside a Couchbase JSON document, an auxiliary "keyPathMap" object that maps each
 * embedded complex key's keyString to the comma-joined JSON paths where an object carrying that
 * key sits. addKeyPathMap builds the map from a serialized DTO: registerPath walks nested maps and
 * lists, producing paths such as "items[2].sub", and registerIfComplexDTO records a path whenever
 * a "key" child has all the required fields. The update, delete, insert and sub-document methods
 * derive a new map after a mutation, rewriting array indices and dropping stale descendant paths;
 * several also fill caller-supplied parallel lists with the JSON and paths to write or delete.
 * updateKeyPathMapForSubDocUpdateOp picks one of these routines from the operation kind and value
 * type. All paths are plain strings: "." separates fields, "[n]" marks an element, "[]" marks an
 * append target not yet given an index, and "," joins several paths.
 */
package com.mellano.msbase.persistence.couchbase.repository.dto.services.implementation;

import com.mellano.msbase.persistence.couchbase.async.ArraySubDocOperation;
import com.mellano.msbase.persistence.couchbase.async.SubDocData;
import com.mellano.msbase.persistence.couchbase.async.SubDocOperation;
import com.mellano.msbase.persistence.couchbase.async.SubDocUpdate;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.repository.dto.services.interfaces.IKeyPathMapperService;
import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.couchbase.client.core.error.context.KeyValueErrorContext;
import com.couchbase.client.core.error.context.SubDocumentErrorContext;
import com.couchbase.client.core.error.subdoc.PathExistsException;
import com.couchbase.client.core.msg.ResponseStatus;
import com.couchbase.client.core.msg.kv.SubDocumentOpResponseStatus;
import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Path strings are built and parsed purely textually, so a field name that itself contains ".",
 * ",", "[" or "]" would be split or matched as if it were syntax.
 */
public class KeyPathMapperService implements IKeyPathMapperService {

    /**
     * Capturing group of ARR_INDEX_PATTERN holding the path up to and including the last "[", e.g.
     * "a.items[" for "a.items[3]".
     */
    private final static int ARR_PATH_GROUP = 1;

    /**
     * Capturing group of ARR_INDEX_PATTERN holding the trailing digits, e.g. "3" for "a.items[3]".
     */
    private final static int ARR_INDEX_GROUP = 2;

    public static final String PATH_PART_SEPARATOR = ".";

    public static final String MULTI_PATH_SEPARATOR = ",";

    public static final String INDEX_START = "[";

    public static final String INDEX_END = "]";

    /**
     * Suffix on a target path meaning "an element of this array whose index is still to be
     * chosen"; updateKeyPathMapForInsertOp replaces it with a concrete "[n]".
     */
    public static final String INSERTION_ARRAY_INDICATOR = "[]";

    /**
     * The path to a single IKey field of IBaseDTO
     */
    private final static String KEY_PATH = "key";

    /**
     * The path to the unique keyString field of IKey
     */
    private final static String KEY_STRING_PATH = "keyString";

    /**
     * Field name under which the map is stored on the root JSON; it is also skipped during scans
     * so the map never indexes itself.
     */
    public final static String KEY_PATH_MAP = "keyPathMap";

    // Group 1: path up to and including the last '[', group 2: the trailing index
    private final static Pattern ARR_INDEX_PATTERN = Pattern.compile("^(.*\\[)(\\d+)\\]$");

    /**
     * These are the immediate children complex key fields keyPath mapper needs
     * to correctly identify a string as a keyString of a complex key object
     *
     */
    private final static Set<String> REQUIRED_COMPLEX_KEY_CHILDREN = new HashSet<>(Arrays
            .asList(new String[] { "rootKey", "sequence", "entityType", "keyString" }));

    /**
     * When scanning the json and processing the keys add the paths, we don't
     * want to go to the auxiliary keyPathMap field and add them to it and we
     * also want to ignore the complex key if found, and we are only interested
     * in the 'keyString' value from it (which 'keyString' is the primitive key
     * of the object)
     */
    private final static Set<String> TO_SKIP_PATHS = new HashSet<>(Arrays.asList(KEY_PATH_MAP, KEY_PATH));

    /**
     * Returns without touching the JSON unless the DTO is an IBaseDTO whose key is a String or
     * IKey and, for a complex key, is the acting root. Example for an unwrapped root
     * {"items":[{"key":{rootKey,sequence,entityType,"keyString":"K1"}}]}: the scan yields K1 ->
     * "items[0]", then the document id is added mapped to "".
     */
    @Override
    public void addKeyPathMap(IBaseCouchbaseDTO rootDto, JsonObject rootJsonObj, boolean isRootWrapped) {

        if ((rootDto == null) || (rootJsonObj == null)) {
            return;
        }

        if (!(rootDto instanceof IBaseDTO)) {
            return;
        }

        IBaseDTO dto = (IBaseDTO) rootDto;

        Object key = dto.getKey();

        if (key == null) {
            return;
        }

        if (!(key instanceof IKey) && !(key instanceof String)) {
            // Don't care about queries without keys
            return;
        }

        if ((key instanceof IComplexKey) && (!((IComplexKey) key).isActingRoot())) {
            // Keys path map should be calculated only for actingRoot.
            return;
        }

        // toMap converts nested JsonObject and JsonArray values into Map and List, which is what
        // the instanceof checks in registerPath depend on.
        Map<String, Object> rootJsonObjMap = rootJsonObj.toMap();

        Map<String, String> keyPathMap = registerPath(rootJsonObjMap);

        // The document id entry records where the root object itself lives: under its single
        // wrapper field, or at "" when the root is not wrapped.
        if (isRootWrapped) {
            // The root must have a single field of a JSON containing the
            // actual root, e.g {"myclass":{"keystring":"..."}}
            assert (rootJsonObjMap.keySet().size() == 1);

            // Because this put comes after the scan, it replaces any scanned entry whose keyString
            // equals the document id.
            keyPathMap.put(rootDto.getDocumentId(), rootJsonObjMap.keySet().iterator().next());
        } else {
            keyPathMap.put(rootDto.getDocumentId(), "");
        }

        // Replaces any previous keyPathMap field; the old map was already excluded from the scan
        // by TO_SKIP_PATHS.
        rootJsonObj.put(KEY_PATH_MAP, JsonObject.from(keyPathMap));
    }

    /**
     * Create a map from complex key string representation to all the paths that
     * contain this key in the json representation.
     * 
     * @param jsonObjectAsMap
     * @return
     */
    private Map<String, String> registerPath(Map<String, Object> jsonObjectAsMap) {
        // Only the children of the top-level object are visited, so the root object's own "key" is
        // never registered here; callers add the root entry themselves.
        Map<String, String> keyPathMap = new HashMap<>();

        for (Map.Entry<String, Object> entry : jsonObjectAsMap.entrySet()) {
            String path = entry.getKey();
            if (TO_SKIP_PATHS.contains(path)) {
                continue;
            }
            Object value = entry.getValue();
            registerPath(path, value, keyPathMap);
        }

        return keyPathMap;
    }

    /**
     * Recursive walk that extends the path per level: list elements get "[i]" and map children get
     * ".name". Example: path "items" holding two maps gives "items[0]" and "items[1]", and a child
     * "sub" of the second becomes "items[1].sub". Primitive values end the recursion, and "key"
     * and "keyPathMap" children are never descended into.
     */
    @SuppressWarnings("unchecked")
    private void registerPath(String path, Object value, Map<String, String> keyPathMap) {
        if (value == null) {
            return;
        }
        if (value instanceof List) {
            int listIndex = -1;
            for (Object obj : (List<?>) value) {
                listIndex += 1;
                registerPath(elementPath(path, listIndex), obj, keyPathMap);
            }
        } else if (value instanceof Map) {
            Map<String, Object> objMap = (Map<String, Object>) value;
            // The map is checked as a keyed object before its children are walked, so its own path
            // is recorded ahead of paths of any keys nested inside it.
            registerIfComplexDTO(objMap, path, keyPathMap);
            for (Map.Entry<String, Object> entry : objMap.entrySet()) {
                String childPath = entry.getKey();
                if (TO_SKIP_PATHS.contains(childPath)) {
                    continue;
                }
                Object childValue = entry.getValue();
                String currentPath = path + PATH_PART_SEPARATOR + childPath;
                registerPath(currentPath, childValue, keyPathMap);
            }
        } else {
            // path addition is done at the top level where full object is
            // visited and checked as the full path is known.
        }
    }

    /**
     * Example: ("items", 2) gives "items[2]".
     */
    private String elementPath(String path, int index) {
        return path + INDEX_START + index + INDEX_END;
    }

    /**
     * Applies the element suffix to every comma part, e.g. ("a,b", 0) gives "a[0],b[0]".
     */
    private String elementMultiPath(String path, int index) {
        return multiPath(path, p -> elementPath(p, index));
    }

    /**
     * Splits on ",", maps each single path and re-joins; an empty input splits to one empty path,
     * so the function still runs once on "".
     */
    private String multiPath(String rootPathStr, Function<String, String> function) {
        String[] rootPaths = rootPathStr.split(MULTI_PATH_SEPARATOR);
        String[] elementRootPaths = Arrays.stream(rootPaths)
                .map(function::apply)
                .toArray(String[]::new);
        return String.join(MULTI_PATH_SEPARATOR, elementRootPaths);
    }

    /**
     * Check if map represents a complex key map and register in the keyPathMap
     * if it does.
     * 
     * @param jsonMap
     * @param path
     * @param keyPathMap
     */
    @SuppressWarnings("unchecked")
    private void registerIfComplexDTO(Map<String, Object> jsonMap, String path, Map<String, String> keyPathMap) {

        // A map counts as a keyed object only when its "key" child is itself a map containing
        // every name in REQUIRED_COMPLEX_KEY_CHILDREN; any missing field means nothing is
        // registered.
        if ((jsonMap == null) || (!jsonMap.containsKey(KEY_PATH))) {
            return;
        }

        Object value = jsonMap.get(KEY_PATH);

        if (!(value instanceof Map)) {
            return;
        }

        Map<String, Object> keyMap = (Map<String, Object>) value;

        for (String keyPart : REQUIRED_COMPLEX_KEY_CHILDREN) {
            if (!keyMap.containsKey(keyPart)) {
                return;
            }
        }

        // If we got here then 'keyMap' is indeed a complex key map
        Object strRep = keyMap.get(KEY_STRING_PATH);

        if (strRep == null) {
            // No string representation of the key, nothing to register
            return;
        }

        // toString lets a non-string keyString value still serve as the map key.
        String key = strRep.toString();

        // A key seen again gets the new path appended, e.g. K1 at "a[0]" and then at "b" becomes
        // "a[0],b"; no check is made for a path already present.
        if (keyPathMap.containsKey(key)) {
            keyPathMap.put(key, keyPathMap.get(key) + MULTI_PATH_SEPARATOR + path);
        } else {
            keyPathMap.put(key, path);
        }
    }

    /**
     * Try to cast to IBaseDTO and IKey or String via Reflection, only if one of
     * these cast it is possible a keyPathMap could be required.
     * 
     * @param jsonObject
     * @param objectType
     */
    @Override
    public void removeKeyPathMapIfNecessary(JsonObject jsonObject, Class<? extends Object> objectType) {

        // The decision is made from the class alone: it must implement both IBaseCouchbaseDTO and
        // IBaseDTO, and its public getKey must declare a return type that is an IKey or a String.
        // These are the same conditions under which addKeyPathMap can write the field, so the
        // field is only stripped from types that could have received it.
        if (jsonObject == null) {
            return;
        }

        if (!IBaseCouchbaseDTO.class.isAssignableFrom(objectType)) {
            return;
        }

        if (!IBaseDTO.class.isAssignableFrom(objectType)) {
            return;
        }

        try {
            // getMethod sees only public methods; a missing one means the type cannot carry a key
            // map and the JSON is left as is.
            Method getKeyMethod = objectType.getMethod("getKey");
            Class<?> keyType = getKeyMethod.getReturnType();

            if ((!IKey.class.isAssignableFrom(keyType)) && (!String.class.isAssignableFrom(keyType))) {
                return;
            }
        } catch (NoSuchMethodException e) {
            return;
        }

        jsonObject.removeKey(KEY_PATH_MAP);
    }

    /**
     * For an update of the object with keyString, every path it is mapped to receives the same
     * partial document. toUpdateSubDocJsons and toUpdateSubDocPaths are filled in step, so index i
     * of one matches index i of the other.
     */
    @Override
    public Map<String, String> updateKeyPathMapForUpdateOp(Map<String, String> existingMap, String keyString, JsonObject newPartialDocument,
            List<JsonObject> toUpdateSubDocJsons, List<String> toUpdateSubDocPaths) {

        String rootPathStr = existingMap.get(keyString);
        // The key must already be mapped; with assertions disabled a missing key makes the split
        // below throw NullPointerException.
        assert (rootPathStr != null);

        String[] rootPaths = rootPathStr.split(MULTI_PATH_SEPARATOR);

        // updates could be partial, e.g. not containing all the previous path
        // fields, meaning any not-written focused subdoc path is left as-is
        for (String rootPath : rootPaths) {
            toUpdateSubDocJsons.add(newPartialDocument);
            toUpdateSubDocPaths.add(rootPath);
        }

        // registerRoot is false because the updated object's own paths are kept as they are; only
        // paths strictly under them are dropped and keys inside the new partial document are
        // added. Example: existing C -> "items[0].child", updating the key at "items[0]" with a
        // child "child" keyed C2 drops C and adds C2 -> "items[0].child".
        return updateKeyPathMap(existingMap, rootPaths, newPartialDocument, false);
    }

    /**
     * Works on a copy, so existingMap is not modified; the caller's list receives every path of
     * the deleted key. Each deleted path is applied in turn: paths equal to it or beneath it are
     * removed, and later siblings in the same array are shifted down by findNewPath. Entries left
     * with no paths are dropped, including the deleted key itself.
     */
    @Override
    public Map<String, String> updateKeyPathMapForDeleteOp(Map<String, String> existingMap, String keyString, List<String> toDeleteSubDocPaths) {
        Map<String, String> updatedKeyPathMap = new HashMap<>(existingMap.size());

        // keyString must be present in the map; a missing entry makes the split in
        // convertStringToList throw NullPointerException.
        List<String> subDocPathsToDel = convertStringToList(existingMap.get(keyString));
        toDeleteSubDocPaths.addAll(subDocPathsToDel);

        Map<String, String> oldKeyPathMap = new HashMap<>(existingMap.size());

        for (Map.Entry<String, String> entry : existingMap.entrySet()) {
            oldKeyPathMap.put(entry.getKey(), entry.getValue());
        }

        for (String pathToDel : subDocPathsToDel) {
            // The result map is reused for each pass and then copied back into oldKeyPathMap, so
            // each deletion sees the indices already shifted by the previous one.
            updatedKeyPathMap.clear();
            // Is -1 when the deleted path does not end in "[n]", which disables index shifting in
            // findNewPath.
            int indexOfPathToDelArrElement = findIndexOfArrElement(pathToDel);

            for (Map.Entry<String, String> entry : oldKeyPathMap.entrySet()) {

                List<String> curPaths = convertStringToList(entry.getValue());
                List<String> updatedPaths = new ArrayList<>();

                for (String path : curPaths) {

                    // If path is pathToDel or if pathToDel is parent of current
                    // path then delete this path
                    if (!path.equals(pathToDel) && !path.startsWith(pathToDel + PATH_PART_SEPARATOR)) {
                        // The "." in the prefix check above means deleting "items[1]" removes
                        // "items[1].x" but keeps "items[10]". The surviving path is then
                        // renumbered: with "items[1]" deleted, "items[3].sub" becomes
                        // "items[2].sub" while "items[0]" is unchanged.
                        String newPath = findNewPath(path, findPathOfArrElementWithoutIndex(pathToDel), indexOfPathToDelArrElement);
                        updatedPaths.add(newPath);
                    }
                }

                if (!updatedPaths.isEmpty()) {
                    updatedKeyPathMap.put(entry.getKey(), convertListToString(updatedPaths));
                }
            }

            oldKeyPathMap.clear();

            for (Map.Entry<String, String> entry : updatedKeyPathMap.entrySet()) {
                oldKeyPathMap.put(entry.getKey(), entry.getValue());
            }
        }

        return updatedKeyPathMap;
    }

    /**
     * Computes the map after inserting an object keyed keyString at parentPath plus insertToPath,
     * either of which may hold several comma-joined paths. Each parent/insert combination is
     * written to the output lists, "[]" targets are given concrete indices, and array siblings are
     * renumbered for INSERT, PREPEND and REMOVE. Throws PathExistsException when a non-array
     * target is already mapped to some key.
     */
    @Override
    public Map<String, String> updateKeyPathMapForInsertOp(Map<String, String> existingMap, String rootKeyString, String keyString,
            JsonObject newPartialDocument, String insertToPath, String parentPath, List<JsonObject> toUpdateSubDocJsons,
            List<String> toUpdateSubDocPaths, ArraySubDocOperation arraySubDocOperation) {


        // both the parent path and the insert path can be multiple
        String[] parentPaths = parentPath.split(MULTI_PATH_SEPARATOR);
        // The cross product below means two parents and two insert paths give four targets.
        String[] insertToPaths = insertToPath.split(MULTI_PATH_SEPARATOR);
        List<String> rootPaths = new ArrayList<>();
        Set<String> nonArrayRootPaths = new HashSet<>();
        for (String pathPart1 : parentPaths) {
            // An empty parent means the insert path sits at the top level, so no "." is prefixed.
            if(!pathPart1.isEmpty()) {
                pathPart1 += PATH_PART_SEPARATOR;
                }
            for (String pathPart2 : insertToPaths) {
                toUpdateSubDocJsons.add(newPartialDocument);
                String parentAndChildPath = pathPart1 + pathPart2;
                toUpdateSubDocPaths.add(parentAndChildPath);
                rootPaths.add(parentAndChildPath);
                // Paths ending in "[n]" or "[]" are excluded from the conflict check, since
                // inserting into an array element position is not an overwrite.
                if (!checkEndsArray(parentAndChildPath)) {
                    nonArrayRootPaths.add(parentAndChildPath);
                }
            }
        }

        Map<String, String> newKeyPathMap = new HashMap<>();
        Map<String, Integer> arrayToMaxIndexMap = new HashMap<>();
        int indexEntry = 0;
        // Copies every existing entry into the new map while recording, for each array prefix in
        // any stored path, the largest index seen. Example: "a[2].b[5]" records "a[]" -> 2 and
        // "a[2].b[]" -> 5.
        for (Map.Entry<String, String> entry : existingMap.entrySet()) {
            String key = entry.getKey();
            String oldpath = entry.getValue();

            String[] multiPaths = oldpath.split(MULTI_PATH_SEPARATOR);
            for (String multipath : multiPaths) {
                if (nonArrayRootPaths.contains(multipath)) {
                    // indexEntry is the position of the conflicting entry in the map's iteration
                    // order and goes into the error context as the operation index.
                    SubDocumentErrorContext subDocumentErrorContext = getErrorContext(multipath, indexEntry,
                            SubDocumentOpResponseStatus.PATH_EXISTS);
                    throw new PathExistsException(subDocumentErrorContext);
                }
                /*
                 * for max index during insert get max original index even in
                 * case of mapping to same object
                 */
                int startFrom = multipath.indexOf(INDEX_START);
                while (startFrom != -1) {
                    String token = multipath.substring(0, startFrom) + INSERTION_ARRAY_INDICATOR;
                    int endTo = multipath.indexOf(INDEX_END, startFrom);
                    if (endTo == -1) {
                        break;
                    }
                    // Assumes digits between the brackets; a stored path containing "[]" would
                    // make parseInt throw NumberFormatException.
                    int index = Integer.parseInt(multipath.substring(startFrom + 1, endTo));
                    Integer oldIndex = arrayToMaxIndexMap.get(token);
                    if (oldIndex == null || index > oldIndex.intValue()) {
                        arrayToMaxIndexMap.put(token, index);
                    }

                    startFrom = multipath.indexOf(INDEX_START, startFrom + 1);

                }

            }
            indexEntry++;
            newKeyPathMap.put(key, oldpath);
        }
        List<String> resolvedRootPaths = new ArrayList<>();

        // re-evaluate path and add only one for the select objects (existing
        // key and new key)
        String existingPath = existingMap.get(keyString);

        // When the inserted key is already mapped, its existing paths are kept and the new targets
        // are appended after them.
        if (existingPath != null) {
            resolvedRootPaths.addAll(Arrays.asList(existingPath.split(MULTI_PATH_SEPARATOR)));
        }
        for (String rootPath : rootPaths) {

            /*
             * if path has no anticipate index add it to be valid path, any
             * other paths with optimistic index will conflict and will fail
             */
            if (!rootPath.endsWith(INSERTION_ARRAY_INDICATOR)) {
                resolvedRootPaths.add(rootPath);
            } else {
                String newPath = rootPath.substring(0, rootPath.length() - INSERTION_ARRAY_INDICATOR.length());
                // rootPath is looked up in the same "prefix[]" form recorded above. The stored
                // maximum is raised so a second "[]" target for the same array in this call gets
                // the following index. An array with no mapped element, or a PREPEND, starts at 0.
                if (arraySubDocOperation != ArraySubDocOperation.PREPEND && arrayToMaxIndexMap.containsKey(rootPath)) {
                    // append after the current last element of the array
                    int maxIndex = arrayToMaxIndexMap.get(rootPath);
                    arrayToMaxIndexMap.put(rootPath, maxIndex + 1);
                    newPath = newPath + INDEX_START + (maxIndex + 1) + INDEX_END;
                } else {
                    arrayToMaxIndexMap.put(rootPath, 0);
                    newPath = newPath + INDEX_START + 0 + INDEX_END;
                }
                resolvedRootPaths.add(newPath);
            }
        }
        // For INSERT and PREPEND, direct elements of the target array at or after the insertion
        // index move up by one, e.g. inserting at "items[1]" turns "items[1]" and "items[2]" into
        // "items[2]" and "items[3]". For a "[]" target the index is -1, so every direct element is
        // shifted.
        if (arraySubDocOperation == ArraySubDocOperation.INSERT || arraySubDocOperation == ArraySubDocOperation.PREPEND) {

            // The greedy pattern means a multi-path insertToPath yields the index of its last part
            // only.
            Integer indexOfArrElement = findIndexOfArrElement(insertToPath);

            List<String> rootPathsWithoutIndex = findPathOfArrElementWithoutIndexOrInsertionIndicator(rootPaths);

            for (Map.Entry<String, String> subEntry : newKeyPathMap.entrySet()) {

                String subEntryPath = subEntry.getValue();
                // Matches only when the entry's whole value is a single direct element of a target
                // array; descendants such as "items[2].sub" and multi-path values are not
                // renumbered.
                if (isSubElement(subEntryPath, rootPathsWithoutIndex)) {
                    Integer newIndex = findIndexOfArrElement(subEntryPath);
                    if (newIndex >= indexOfArrElement) {
                        String arrElementPath = findPathOfArrElementWithoutIndex(subEntryPath);
                        subEntry.setValue(arrElementPath + (newIndex + 1) + INDEX_END);
                    }
                }
            }
            // Written after the shifting loop so the new element's own path is not itself shifted.
            newKeyPathMap.put(keyString, String.join(MULTI_PATH_SEPARATOR, resolvedRootPaths));
        } else if (arraySubDocOperation == ArraySubDocOperation.REMOVE) {
            Integer indexOfArrElement = findIndexOfArrElement(insertToPath);

            List<String> rootPathsWithoutIndex = findPathOfArrElementWithoutIndexOrInsertionIndicator(rootPaths);

            String keyToRemove = null;

            if (indexOfArrElement == -1) {
                indexOfArrElement = 0;
            }
            for (Map.Entry<String, String> subEntry : newKeyPathMap.entrySet()) {

                String subEntryPath = subEntry.getValue();
                if (isSubElement(subEntryPath, rootPathsWithoutIndex)) {
                    Integer newIndex = findIndexOfArrElement(subEntry.getValue());
                    if (newIndex.intValue() == indexOfArrElement.intValue()) {
                        keyToRemove = subEntry.getKey();
                    } else if (newIndex > indexOfArrElement) {
                        String arrElementPath = findPathOfArrElementWithoutIndex(subEntry.getValue());
                        subEntry.setValue(arrElementPath + (newIndex - 1) + INDEX_END);
                    }
                }
            }
            // Removal waits until the loop ends because removing from the map while iterating its
            // entry set would throw ConcurrentModificationException.
            if (keyToRemove != null) {
                newKeyPathMap.remove(keyToRemove);
            }
        } else {
        // Any other operation, or none, simply maps the key to its resolved paths without
        // renumbering siblings.
        newKeyPathMap.put(keyString, String.join(MULTI_PATH_SEPARATOR, resolvedRootPaths));
        }
        // Keys nested inside the inserted document are registered under every resolved root, e.g.
        // resolved "items[3]" with child "c" keyed C adds "items[3].c" to C; the top-level
        // document itself is not scanned, which is why keyString is put explicitly above.
        Map<String, String> subMap = registerPath(newPartialDocument.toMap());

        for (Map.Entry<String, String> subEntry : subMap.entrySet()) {
            String subKey = subEntry.getKey();
            String[] subPaths = subEntry.getValue().split(MULTI_PATH_SEPARATOR);
            List<String> keepPaths = new ArrayList<>();

            if (newKeyPathMap.containsKey(subKey)) {
                keepPaths.add(newKeyPathMap.get(subKey));
            }

            for (String subPath : subPaths) {
                for (String resolvedRootPath : resolvedRootPaths) {
                    keepPaths.add(resolvedRootPath + PATH_PART_SEPARATOR + subPath);
                }
            }

            newKeyPathMap.put(subKey, String.join(MULTI_PATH_SEPARATOR, keepPaths));

        }
        return newKeyPathMap;
    }

    @Override
    public List<SubDocData> getSubDocData(String path, Object couchbaseValue, SubDocUpdate update) {
        // Each comma part gets its own SubDocData, with a trailing "[]" stripped first so the
        // adjusted data sees the bare array path.
        String[] paths = path.split(MULTI_PATH_SEPARATOR);
        SubDocData data = update.getData();
        List<SubDocData> dataList = new ArrayList<>(paths.length);

        for (String p : paths) {
            SubDocData adjustedData = data.adjust(removeSingleArrayInsertionIndicator(p), couchbaseValue);
            dataList.add(adjustedData);
        }

        return dataList;
    }

    /**
     * Branch order matters: a plain REMOVE wins over an array REMOVE, which wins over value-based
     * handling. JsonObject values become array inserts or whole replacements, and arrays of
     * objects are handled element by element.
     */
    @Override
    public Map<String, String> updateKeyPathMapForSubDocUpdateOp(Map<String, String> keyPathMap, String path, Object couchbaseValue,
            SubDocUpdate update, List<SubDocData> dataList) {

        SubDocData data = update.getData();

        SubDocOperation subDocOperation = data.getSubDocOperation();

        ArraySubDocOperation arraySubDocOperation = data.getArraySubDocOperation();

        if (subDocOperation == SubDocOperation.REMOVE) {
            // findKey needs an exact path match, so removing a path that holds no keyed object
            // leaves the map unchanged.
            String keyString = findKey(keyPathMap, path);
            if (keyString == null) {
                return keyPathMap;
            }
            keyPathMap = updateKeyPathMapForDeleteOp(keyPathMap, keyString, new ArrayList<>());
        } else if (arraySubDocOperation == ArraySubDocOperation.REMOVE) {

            String keyString = findKey(keyPathMap, path);
            if (keyString == null) {
                return keyPathMap;
            }

            String rootKey = update.getRootKey().getKeyString();
            // Splits the path into parent and last segment so the insert routine can recombine
            // them. Example: "order.items[2]" gives parent "order" and "items[2]".
            String parentPath = getParentPath(path);

            String insertToPath = getPathSuffix(path, 1);

            // The empty document means no nested keys are registered; only index bookkeeping and
            // removal of the key at that index happen.
            keyPathMap = updateKeyPathMapForInsertOp(keyPathMap, rootKey, keyString, JsonObject.create(), insertToPath, parentPath, new ArrayList<>(),
                    new ArrayList<>(), arraySubDocOperation);

        } else if (couchbaseValue instanceof JsonObject) {

            JsonObject obj = (JsonObject) couchbaseValue;

            // Only a "key" object with a String keyString counts here; unlike
            // registerIfComplexDTO, the other key fields are not checked.
            String keyString = getKeyString(obj);
            if (keyString == null) {
                // Not a DTO with a key!
                return keyPathMap;
            }
            if (arraySubDocOperation != null) {
                String rootKey = update.getRootKey().getKeyString();
                String parentPath = getParentPath(path);

                String insertToPath = getPathSuffix(path, 1);

                switch(arraySubDocOperation)
                {
                case APPEND:
                case INSERT:
                    // APPEND or INSERT to "items" becomes "items[]" so an index is chosen from the
                    // current maximum; an explicit "items[2]" is left alone.
                    insertToPath = addArrayInsetionIndicator(insertToPath);
                    break;
                case PREPEND:
                    // PREPEND targets index 0 explicitly, e.g. "items" or "items[]" becomes
                    // "items[0]", and is then handled as INSERT so existing elements shift up.
                    insertToPath = elementMultiPath(removeArrayInsetionIndicator(insertToPath), 0);
                    arraySubDocOperation = ArraySubDocOperation.INSERT;
                    break;
                default:
                    break;
                }
                keyPathMap = updateKeyPathMapForInsertOp(keyPathMap, rootKey, keyString, obj, insertToPath,
                        parentPath, new ArrayList<>(), new ArrayList<>(), arraySubDocOperation);
            } else {

                String[] paths = path.split(MULTI_PATH_SEPARATOR);
                // A non-array write replaces the subtree: paths strictly under each target are
                // dropped, and with registerRoot true the object's own key is also recorded at the
                // target path.
                keyPathMap = updateKeyPathMap(keyPathMap, paths, obj, true);
            }
        } else if (couchbaseValue instanceof JsonArray) {
            JsonArray array = (JsonArray) couchbaseValue;
            int size = array.size();
            // Only arrays whose first element is a JsonObject are scanned; arrays of primitives
            // cannot carry keys.
            if ((size > 0) && (array.get(0) instanceof JsonObject)) {
                for (int i = 0; i < size; ++i) {
                    JsonObject element = array.getObject(i);

                    String keyString = getKeyString(element);
                    if (keyString == null) {
                        // Not a DTO with a key!
                        continue;
                    }

                    if (subDocOperation == SubDocOperation.REMOVE) {
                        keyPathMap = updateKeyPathMapForDeleteOp(keyPathMap, keyString, new ArrayList<>());
                    } else {
                        int index = i; // finalize
                        String[] paths = path.split(MULTI_PATH_SEPARATOR);
                        String[] elementPaths = Arrays.stream(paths)
                                .map(p -> elementPath(p, index))
                                .toArray(String[]::new);
                        // Each keyed element is recorded at "path[i]" for every comma part of the
                        // path, e.g. element 1 written to "items" lands at "items[1]".
                        keyPathMap = updateKeyPathMap(keyPathMap, elementPaths, element, true);
                    }
                }
            }
        }
        return keyPathMap;
    }

    @Override
    public String getChildPath(String parentPath, String subPath) {
        // Example: ("a,b", "c") gives "a.c,b.c".
        return multiPath(parentPath, path -> getSingleChildPath(path, subPath));
    }

    @Override
    public String getParentPath(String path) {
        return multiPath(path, this::getSingleParentPath);
    }

    @Override
    public String getPathSuffix(String path, int segments) {
        return multiPath(path, p -> getSinglePathSuffix(p, segments));
    }

    /**
     * The path must equal one comma part of an entry's value; when several keys match, the HashMap
     * iteration order decides which is returned, and null means none matched.
     */
    @Override
    public String findKey(Map<String, String> keyPathMap, String path) {
        return keyPathMap.entrySet()
                .stream()
                .filter(e -> containsPath(e.getValue(), path))
                .map(Map.Entry::getKey)
                .findAny()
                .orElse(null);
    }

    /**
     * True when the string ends in "[" followed by digits and "]", e.g. "details.articles[0]";
     * also true for "items[]", since an empty digit run passes the loop. False for null, "",
     * "x[a]" and "x[0].y".
     */
    public static boolean checkEndsArray(String s) {

        if (null == s || s.length() == 0) {
            return false;
        }

        if (s.length() == 0) {
            return false;
        }

        // Check last character is ']' and the one before the last belong to an
        // array. For example: "details.articles[0]" returns true
        int lastIndex = s.lastIndexOf("]");
        int lastIndex2 = s.lastIndexOf("[");
        // Also rejects a "]" that comes before the last "[", as in "a]b[".
        if ((lastIndex != s.length() - 1) || (lastIndex <= lastIndex2) || (lastIndex2 <= -1) || (lastIndex <= -1))
            return false;

        // check that all characters from lastIndex2+1 to lastIndex -1 are
        // digits.
        for (int i = lastIndex2 + 1; i < lastIndex; i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private String getSingleChildPath(String path, String subPath) {
        return path + PATH_PART_SEPARATOR + subPath;
    }

    /**
     * Splits only on ".", so "a.b.c" gives "a.b" while "items[2]" and any path without a "." give
     * "".
     */
    private String getSingleParentPath(String path) {
        int index = path.lastIndexOf(PATH_PART_SEPARATOR);
        return index > 0 ? path.substring(0, index) : "";
    }

    /**
     * Keeps the last segments dot-separated parts. Example: ("a.b.c", 2) walks back to the "." at
     * 3, then at 1, and returns "b.c". A path with fewer dots, or segments of 0, is returned
     * whole.
     */
    private String getSinglePathSuffix(String path, int segments) {
        int len = path.length();
        int index = len;
        for (int i = 0; i < segments; ++i) {
            int previousIndex = path.lastIndexOf(PATH_PART_SEPARATOR, index - 1);
            if (previousIndex < 0) {
                break;
            }
            index = previousIndex;
        }
        return (index < len) ? path.substring(index + 1) : path;
    }
    
    private String addArrayInsetionIndicator(String path) {
        return multiPath(path,this::addSingleArrayInsetionIndicator);
    }
    
    /**
     * Any path already ending in "]", whether "x[2]" or "x[]", is left unchanged.
     */
    private String addSingleArrayInsetionIndicator(String path)
    {
       return path.endsWith(INDEX_END) ? path : path + INSERTION_ARRAY_INDICATOR;
    }
    
    private String removeArrayInsetionIndicator(String path) {
        return multiPath(path,this::removeSingleArrayInsertionIndicator);
    }

    private String removeSingleArrayInsertionIndicator(String path)
    {
        if(path.endsWith(INSERTION_ARRAY_INDICATOR)) {
            return path.substring(0, path.length() - INSERTION_ARRAY_INDICATOR.length());
        } else {
            return path;
        }
    }
    
    /**
     * Rebuilds the map for objects written at rootPaths: drops stale paths strictly below each
     * root, registers keys found inside newPartialDocument under every root, and with registerRoot
     * also records the document's own key at each root.
     */
    private Map<String, String> updateKeyPathMap(Map<String, String> existingMap,
            String[] rootPaths, JsonObject newPartialDocument, boolean registerRoot) {

        // Filter out stale paths
        Map<String, String> newKeyPathMap = new HashMap<>();
        for (Map.Entry<String, String> entry : existingMap.entrySet()) {
            String key = entry.getKey();
            String originalPath = entry.getValue();

            // Keeps the root document entry mapped to ""; without this, splitting and re-joining
            // "" gives an empty string and the entry would be dropped below.
            if (originalPath.isEmpty()) {
                newKeyPathMap.put(key, originalPath);
                continue;
            }

            String[] paths = originalPath.split(MULTI_PATH_SEPARATOR);
            List<String> keepPaths = new ArrayList<>();
            for (String path : paths) {
                // A path equal to a root path is kept; only descendants are treated as stale.
                if (!isChildPath(path, rootPaths)) {
                    keepPaths.add(path);
                }
            }

            String newPath = String.join(MULTI_PATH_SEPARATOR, keepPaths);
            // Entries whose every path was under a rewritten root disappear from the map.
            if (!newPath.isEmpty()) {
                newKeyPathMap.put(key, newPath);
            }
        }

        // Add new paths to the relevant root paths
        Map<String, Object> jsonMap = newPartialDocument.toMap();
        Map<String, String> subMap = registerPath(jsonMap);


        for (Map.Entry<String, String> subEntry : subMap.entrySet()) {
            String subKey = subEntry.getKey();
            String[] subPaths = subEntry.getValue().split(MULTI_PATH_SEPARATOR);

            List<String> keepPaths = new ArrayList<>();

            if (newKeyPathMap.containsKey(subKey)) {
                keepPaths.add(newKeyPathMap.get(subKey));
            }

            for (String subPath : subPaths) {
                for (String rootPath : rootPaths) {
                    keepPaths.add(rootPath + PATH_PART_SEPARATOR + subPath);
                }
            }

            newKeyPathMap.put(subKey, String.join(MULTI_PATH_SEPARATOR, keepPaths));
        }

        if (registerRoot) {
            for (String rootPath : rootPaths) {
               // registerPath never checks the top-level document, so its own key has to be
               // registered here explicitly.
               registerIfComplexDTO(jsonMap, rootPath, newKeyPathMap);
            }
        }

        return newKeyPathMap;
    }

    /*
     * Function to maintain array related paths when removing the subdoc operation and re-arranging remaining elements.
    */
    private String findNewPath(String oldPath, String pathToDel, int indexOfPathToDelArrElmnt) {
        // Only an array-element deletion can renumber anything; for other deletions every path is
        // returned unchanged.
        if (indexOfPathToDelArrElmnt > -1) {
            if (pathToDel.equals(findPathOfArrElementWithoutIndex(oldPath)) || oldPath.startsWith(findPathOfArrElementWithoutIndex(pathToDel))) {

                int indexOfOldPath;
                StringBuilder newPath = new StringBuilder();

                // pathToDel here is already the array prefix ending in "[", so the digits right
                // after it are the element index of oldPath.
                newPath.append(oldPath, 0, pathToDel.length());

                String tail = oldPath.substring(pathToDel.length());
                int indexOfArrEnd = tail.indexOf(INDEX_END);

                indexOfOldPath = Integer.parseInt(tail.substring(0, indexOfArrEnd));

                // If there is a re-arrangement between oldPath and pathToDel, update indexOfOldPath,
                // otherwise indexOfOldPath remains unchanged.
                if (indexOfOldPath > indexOfPathToDelArrElmnt) {
                    indexOfOldPath--;
                }
                newPath.append(indexOfOldPath)
                        .append(tail.substring(indexOfArrEnd));

                return (newPath.toString());
            }
        }

        return oldPath;
    }
    /*
     * Returns the trailing index if it's an array element and -1 otherwise.
     */
    private Integer findIndexOfArrElement(String str) {
        Matcher matcher = ARR_INDEX_PATTERN.matcher(str);
        if (matcher.matches()) {
            return Integer.valueOf(matcher.group(ARR_INDEX_GROUP));
        } else {
            return -1;
        }
    }

    /*
     * Returns value till last array index return the input value as it is if its not array e.g.
     */
    private String findPathOfArrElementWithoutIndex(String str) {
        Matcher matcher = ARR_INDEX_PATTERN.matcher(str);
        if (matcher.matches()) {
            return matcher.group(ARR_PATH_GROUP);
        } else {
            return str;
        }
    }

    /*
     * Returns value till last array index return the input value as it is if its not array e.g.
     */
    private List<String> findPathOfArrElementWithoutIndexOrInsertionIndicator(List<String> paths) {
        return paths.stream()
                .map(this::findPathOfArrElementWithoutIndexOrInsertionIndicator)
                .collect(Collectors.toList());
    }

    /*
     * Returns value till last array index return the input value as it is if its not array e.g.
     */
    private String findPathOfArrElementWithoutIndexOrInsertionIndicator(String path) {
        if (path.endsWith(INSERTION_ARRAY_INDICATOR)) {
            return path.substring(0, path.length() - INSERTION_ARRAY_INDICATOR.length() + 1);
        }

        return findPathOfArrElementWithoutIndex(path);
    }

    /*
     * Converts input comma separated String to List<String>.
     */
    private List<String> convertStringToList(String csvStr) {
        // Copied into an ArrayList so callers get a list they can modify.
        List<String> strList = new ArrayList<>();
        final List<String> unmodifiableList = Arrays.asList(csvStr.split(MULTI_PATH_SEPARATOR));
        strList.addAll(unmodifiableList);
        return strList;
    }

    /*
     * Converts List<String> to a comma separated String.
     */
    private String convertListToString(List<String> strList) {
        // Callers must pass a non-empty list: on an empty one, substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder();
        for (String str : strList) {
            sb.append(str).append(MULTI_PATH_SEPARATOR);
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

    /**
     * True only for descendants after a ".", so root "items" matches "items.x" but not "items[0]",
     * and root "items[0]" matches "items[0].c" but not itself.
     */
    private boolean isChildPath(String path, String[] rootPaths) {
        for (String rootPath : rootPaths) {
            if (path.startsWith(rootPath + PATH_PART_SEPARATOR)) {
                return true;
            }
        }

        return false;
    }

    private boolean containsPath(String rootPathStr, String path) {
        String[] rootPaths = rootPathStr.split(MULTI_PATH_SEPARATOR);
        return Arrays.stream(rootPaths).anyMatch(path::equals);
    }

    private boolean isSubElement(String path, List<String> paths) {
        return paths.stream().anyMatch(p -> isSubElement(path, p));
    }

    /**
     * True when the remainder after prefix ends in "]" and has no ".", e.g. prefix "items["
     * matches "items[4]" but not "items[4].sub".
     */
    private boolean isSubElement(String path, String prefix) {
        if(path.startsWith(prefix)) {
            String suffix = path.substring(prefix.length());
            return suffix.endsWith(INDEX_END) && !suffix.contains(PATH_PART_SEPARATOR);
        }
        return false;
    }

    /**
     * Returns null unless "key" is a JsonObject whose keyString is a String.
     */
    private String getKeyString(JsonObject obj) {
        Object value = obj.get(KEY_PATH);
        if (!(value instanceof JsonObject)) {
            return null;
        }
        JsonObject keyObj = (JsonObject) value;
        Object keyValue = keyObj.get(KEY_STRING_PATH);
        if (!(keyValue instanceof String)) {
            return null;
        }
        return (String) keyValue;
    }
    
    /**
     * Builds the context for the PathExistsException raised by updateKeyPathMapForInsertOp, with
     * EXISTS as the key-value status and no request attached.
     */
    private SubDocumentErrorContext getErrorContext(String path, int index, SubDocumentOpResponseStatus status) {
        KeyValueErrorContext keyValueErrorContext = KeyValueErrorContext
                .completedRequest(null, ResponseStatus.EXISTS);
        SubDocumentErrorContext subDocumentErrorContext = new SubDocumentErrorContext(keyValueErrorContext, index,
                path, status);
        return subDocumentErrorContext;
    }
}
