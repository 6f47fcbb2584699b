package com.mellano.fnd.errormanagement.ck.resources.interfaces;

import com.mellano.fnd.errormanagement.ck.resources.ApiClient;
import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessages;
import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessagesPut;
import com.mellano.fnd.errormanagement.ck.resources.models.ErrorMessagesSync;
import com.mellano.fnd.errormanagement.ck.resources.models.SyncStatus;
import com.mellano.msbase.gateways.annotations.ExternalServiceCall;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.List;

/**
 * Feign contract whose method names also key the retry settings, so renaming a method drops its
 * configured retry entry. The unannotated parameter of a method is the request body, serialized by
 * the JacksonEncoder set in the config. extractErrorMessages returns Object because it may answer
 * with CSV or JSON.
 */
public interface ErrormanagementServiceApi extends ApiClient.Api {
  
  /**
   * Download error messages of the specified microservice in CSV format
   * @param microserviceName  (query parameter) The microservice name for which error messages should be downloaded
   * @param locale  (query parameter) The locale of the error messages
   * @return Object
   */
  @RequestLine("GET /errorManagement/techpubs/fullextract?microserviceName={microserviceName}&locale={locale}")
  @Headers({
    "Content-Type: application/json",
    "Accept: text/csv;charset=utf-8,application/json;charset=utf-8",
  })
  @ExternalServiceCall
  Object extractErrorMessages(
    @Param("microserviceName") String microserviceName,
    @Param("locale") String locale
  );
  
  /**
   * Get error IDs and messages
   * Returns the error IDs and messages for a specific microservice.
   * @param microserviceName  (query parameter) The name of the microservice whose error messages you want to manage.
   * @param locale  (query parameter) The locales in which you want to get error details.
   * @return ErrorMessages
   */
  @RequestLine("GET /errorManagement?microserviceName={microserviceName}&locale={locale}")
  @Headers({
    "Content-Type: application/json",
    "Accept: application/json;charset=utf-8",
  })
  @ExternalServiceCall
  ErrorMessages getErrorMessages(
    @Param("microserviceName") String microserviceName,
    @Param("locale") List<String> locale
  );
  
  /**
   * Gets the synchronization status
   * Returns the synchronization status for the asynchronous synchronization process
   * @param deploymentId  (path parameter) The ID of the synchronization process for which status will be returned
   * @return SyncStatus
   */
  @RequestLine("GET /errorManagement/sync/status/{deploymentId}")
  @Headers({
    "Content-Type: application/json",
    "Accept: application/json;charset=utf-8",
  })
  @ExternalServiceCall
  SyncStatus getErrorMessagesSyncStatus(
    @Param("deploymentId") String deploymentId
  );
  
  /**
   * Synchronize Error Messages
   * Synchronizes the error messages of the microservice.
   * @param microserviceName  (query parameter) Specifies the microservice name for which error messages should be synchronized.
   * @param version  (query parameter) Specifies the version of the microservice whose error messages should be synchronized.
   * @param errorMessagesSync  (body parameter)
   * @return ErrorMessages
   */
  @RequestLine("POST /errorManagement/sync?microserviceName={microserviceName}&version={version}")
  @Headers({
    "Content-Type: application/json;charset=utf-8",
    "Accept: application/json;charset=utf-8",
  })
  @ExternalServiceCall
  ErrorMessages syncErrorMessages(
    @Param("microserviceName") String microserviceName,
    @Param("version") String version,
    ErrorMessagesSync errorMessagesSync
  );
  
  /**
   * Update error messages in the specified locales.
   * @param specificCloneLocale  (query parameter) The locales to which these messages need to be cloned.
   * @param errorMessagesPut  (body parameter) The error messages to update.
   * @return ErrorMessages
   */
  @RequestLine("PUT /errorManagement/techpubs?specificCloneLocale={specificCloneLocale}")
  @Headers({
    "Content-Type: application/json;charset=utf-8",
    "Accept: application/json;charset=utf-8",
  })
  @ExternalServiceCall
  ErrorMessages updateErrorMessages(
    @Param("specificCloneLocale") String specificCloneLocale,
    ErrorMessagesPut errorMessagesPut
  );
  
  /**
   * View the error messages of the specified microservice
   * @param microserviceName  (query parameter) The name of the microservice whose error messages you want to display.
   * @param locale  (query parameter) The locale of the error messages.
   * @return ErrorMessages
   */
  @RequestLine("GET /errorManagement/techpubs?microserviceName={microserviceName}&locale={locale}")
  @Headers({
    "Content-Type: application/json",
    "Accept: application/json;charset=utf-8",
  })
  @ExternalServiceCall
  ErrorMessages viewErrorMessages(
    @Param("microserviceName") String microserviceName,
    @Param("locale") String locale
  );
  
}
