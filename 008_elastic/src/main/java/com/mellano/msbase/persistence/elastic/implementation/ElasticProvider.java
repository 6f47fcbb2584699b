/*
 * Reads from Elasticsearch. search turns search options into a query body through IElasticQuery,
 * sends it to the configured search path and maps the hits into a results DTO. The by-id methods
 * fetch one document, either as bare source or as the full document. Each path comes from
 * configuration, with its $index token replaced by the requested or the default index. init must
 * have run first, since it opens the client shared by every request, including the connection
 * check.
 */
package com.mellano.msbase.persistence.elastic.implementation;

import com.mellano.msbase.persistence.elastic.IAggregations;
import com.mellano.msbase.persistence.elastic.IElasticProvider;
import com.mellano.msbase.persistence.elastic.IElasticQuery;
import com.mellano.msbase.persistence.elastic.ISearchOptions;
import com.mellano.msbase.persistence.elastic.ISearchResultsDTO;
import com.mellano.msbase.persistence.elastic.ISearchableDTO;
import com.mellano.msbase.persistence.elastic.enums.RequestMethod;
import com.mellano.msbase.persistence.elastic.interfaces.IElasticInitializer;
import com.mellano.msbase.persistence.elastic.interfaces.ISearchableDTOMapper;
import com.mellano.msbase.persistence.elastic.mappers.JsonNodeToSearchableDTO;
import com.mellano.msbase.persistence.elastic.repository.dto.interfaces.IBeanFactoryDTO;
import com.mellano.msbase.persistence.elastic.utils.ElasticSearchException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class ElasticProvider implements IElasticProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticProvider.class);

    /**
     * Token inside the configured paths that replaceIndexName swaps for the real index name.
     */
    private final String DEFAULT_INDEX_NAME = "$index";

    @Value("${elasticsearchConfig.searchPath}")
    protected String searchPath;
    @Value("${elasticsearchConfig.docPath}")
    protected String docPath;
    @Value("${elasticsearchConfig.sourcePath}")
    protected String sourcePath;
    @Value("${elasticsearchConfig.defaultIndex}")
    protected String defaultIndex;

    @Inject
    protected IElasticQuery elasticQuery;

    @Inject
    protected IBeanFactoryDTO beanFactoryDTO;

    @Inject
    protected IElasticInitializer elasticInitializer;

    @Inject
    @JsonNodeToSearchableDTO
    private ISearchableDTOMapper jsonNodeToSearchableDTOMapper;

    /**
     * Set only by init, so it is null until the bean has been initialized.
     */
    public RestClient restClient;



    /**
     * Plain mapper, used here only to parse reply bodies into trees.
     */
    protected ObjectMapper mapper = new ObjectMapper();

    @PostConstruct
    public void init() {
        restClient=this.elasticInitializer.createClientAndConnect();
    }


    /**
     * Search elastic index based on the given search options
     *
     * @param searchOptions - The search options
     * @return Results data transfer object
     */
    @Override
    public ISearchResultsDTO search(ISearchOptions searchOptions, String indexName) {

        // buildQuery also normalizes offset and limit on searchOptions, so the limit read below
        // for page counting is the corrected one.
        String request = elasticQuery.buildQuery(searchOptions);

        LOGGER.debug("elastic query={}", request);

        String path = replaceIndexName(searchPath, indexName);
        try (NStringEntity entity = new NStringEntity(request, ContentType.APPLICATION_JSON)) {
            Request req = new Request("GET", path);
            req.setEntity(entity);
            Response response = restClient.performRequest(req);
            return processResponse(response, searchOptions.getLimit(), searchOptions.getAggregations());
        } catch (Exception e) {
            LOGGER.error("Error while sending elasticsearch request={}", request);
            throw new ElasticSearchException("Error while sending elasticsearch request", e);
        }
    }

    @Override
    public ISearchResultsDTO getSourceById(String id, String indexName) {
        return getInternalById(id, indexName, true);
    }

    @Override
    public ISearchResultsDTO getDocById(String id, String indexName) {
        return getInternalById(id, indexName, false);
    }

    private ISearchResultsDTO getInternalById(String id, String indexName, boolean sourceOnly) {

        LOGGER.debug("elastic indexName={} id={} sourceOnly={}", indexName, id, sourceOnly);
        // sourceOnly picks sourcePath and treats the reply as the bare document; otherwise docPath
        // is used and the reply must carry a found flag.
        String path = sourceOnly ? sourcePath : docPath;
        path = replaceIndexName(path, indexName);
        Request request = null;
        try {
            // The id is appended as is, so the configured path must end exactly where the id
            // starts, for instance with a trailing slash.
            request = new Request("GET", path + id);
            Response response = restClient.performRequest(request);
            return processSingleResponse(response, sourceOnly);
        } catch (Exception e) {
            LOGGER.error("Error while sending elasticsearch request={}", request);
            throw new ElasticSearchException("Error while sending elasticsearch request id=" + id, e);
        }
    }

    /**
     * A null index falls back to defaultIndex, and every occurrence of $index is replaced:
     * /$index/_search with orders gives /orders/_search.
     */
    private String replaceIndexName(String path, String indexName) {
        indexName = indexName != null ? indexName : this.defaultIndex;
        return path.replace(DEFAULT_INDEX_NAME, indexName);
    }

    /**
     * Process elasticResponse
     *
     * @param response elasticResponse
     * @param limit default limit size
     * @return Results data transfer object
     */
    private ISearchResultsDTO processResponse(Response response, int limit, IAggregations aggregations) throws IOException {

        ISearchResultsDTO results = beanFactoryDTO.getISearchResultsDTO();

        String responseString = EntityUtils.toString(response.getEntity());

        if (LOGGER.isDebugEnabled()) LOGGER.debug("elastic response={}", responseString);
        try {
            JsonNode node = mapper.readTree(responseString);
            // hits.total.value is read as the match count; the hits and total fields must be
            // present.
            long total = Long.parseLong(node.get("hits").get("total").get("value").asText());

            // With an aggregation requested and at least one hit, the result carries the
            // aggregated value instead of hits: totalResults is that value, totalPages 0 and the
            // list empty. With zero hits it falls through to the normal path with total 0.
            if (aggregations != null && total != 0) {
                //the aggregated value is parsed as a double and truncated to long
                double max = Double.parseDouble(node.get("aggregations").get("aggregations_value").get("value").asText());
                results.setTotalResults((long) max);
                results.setTotalPages(0);
                results.setResultsList(Collections.emptyList());
                return results;
            }

            results.setTotalResults(total);
            results.setTotalPages(getTotalPages(total, limit));
            // Each element of hits.hits is mapped, in reply order, through the searchable-DTO
            // mapper.
            List<ISearchableDTO> resultsList = StreamSupport.stream(node.get("hits").get("hits").spliterator(), false)
                    .map(n -> jsonNodeToSearchableDTOMapper.map(n))
                    .collect(Collectors.toList());
            results.setResultsList(resultsList);
            return results;
        } catch (IOException e) {
            LOGGER.error("Error while parsing elasticsearch response={}", response);
            throw new ElasticSearchException("Error while parsing elasticsearch response", e);
        }
    }

    private ISearchResultsDTO processSingleResponse(Response response, boolean sourceOnly) throws IOException {

        ISearchResultsDTO results = beanFactoryDTO.getISearchResultsDTO();

        String responseString = EntityUtils.toString(response.getEntity());

        if (LOGGER.isDebugEnabled()) LOGGER.debug("elastic response={}", responseString);
        try {
            JsonNode node = mapper.readTree(responseString);
            long total = 0;

            // For a bare-source reply any non-empty object counts as found; for a full reply the
            // found field must read true. Either way total is 0 or 1.
            if (sourceOnly) {
                total = node.size() > 0 ? 1 : 0;
            } else {
                total = node.get("found").asText().equals("true") ? 1 : 0;
            }

            // Not found: only the empty list is set, and the total and page counts keep whatever
            // the factory's new object holds.
            if (total == 0L) {
                results.setResultsList(Collections.emptyList());
                return results;
            }

            results.setTotalResults(total);
            // One document is one page, so the page count equals the total.
            results.setTotalPages(total);
            // The single node is mapped with mapById, which is given sourceOnly along with the
            // node.
            List<ISearchableDTO> resultsList = List.of(node).stream()
                    .map(nod -> jsonNodeToSearchableDTOMapper.mapById(nod, sourceOnly))
                    .collect(Collectors.toList());
            results.setResultsList(resultsList);
            return results;
        } catch (IOException e) {
            LOGGER.error("Error while parsing elasticsearch response={}", response);
            throw new ElasticSearchException("Error while parsing elasticsearch response", e);
        }
    }


    /**
     * Ceiling division: total 25 with limit 10 gives 3, total 20 gives 2, and total 0 gives 0. The
     * limit comes from options already normalized by buildQuery, which replaces null and 0.
     */
    private long getTotalPages(long total, long limit) {
        if (total == 0L) {
            return 0;
        }
        if (total % limit != 0) {
            return total / limit + 1L;
        } else {
            return total / limit;
        }
    }

    @Override
    public Boolean checkConnection() {
        try {
            // Sends GET / and reports true only for status 200; an IOException, including an error
            // status the client raises as one, is logged and gives false.
            Request request = new Request(RequestMethod.GET.name(),"/");
            Response response= restClient.performRequest(request);
            return response.getStatusLine().getStatusCode()==HttpStatus.SC_OK;
        } catch (IOException e) {
            LOGGER.error("Error while connecting to elastic search:",e);
            return false;
        }

    }


}
