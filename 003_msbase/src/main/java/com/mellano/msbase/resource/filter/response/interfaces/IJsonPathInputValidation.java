/*
 * Validates a json path; the request filter treats a non-null result as rejection.
 */
package com.mellano.msbase.resource.filter.response.interfaces;

import org.springframework.http.ResponseEntity;

public interface IJsonPathInputValidation {

    ResponseEntity<String> validate(String jsonPath);

}
