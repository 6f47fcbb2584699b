package com.mellano.example.ms.resources;

import com.mellano.example.ms.model.Customer;
import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.ICouchbaseDTOProvider;
import com.mellano.msbase.repository.events.interfaces.IInitializeControlFields;
import com.mellano.msbase.repository.events.interfaces.IUpdateControlFields;
import com.mellano.msbase.repository.key.services.interfaces.ISetKeyService;
import com.mellano.msbase.resource.lock.implementation.OptimisticLocksMappingException;
import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksForResponse;
import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksFromRequest;
import com.mellano.msbase.resource.patch.exception.ResourcePatchException;
import com.mellano.msbase.resource.patch.interfaces.IPatchResource;
import com.mellano.msbase.resource.patch.model.PatchElement;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import com.couchbase.client.core.error.CasMismatchException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The customers resource of the example microservice. Customers are stored through the Couchbase
 * provider; the key comes from the set-key service with an id from the provider's id generator,
 * the lock value is the document's CAS, the control fields from the control-field
 * beans, PATCH goes through the patch resource and the lock value travels in If-Match / ETag.
 */
@RestController
@RequestMapping("/customers")
public class CustomersResource {

	static final String ENTITY_TYPE = "Customer";
	static final String LOCK_KEY = "version";
	static final String MODEL_VERSION = "1";

	@Inject
	private ICouchbaseDTOProvider customers;
	@Inject
	private ISetKeyService setKeyService;
	@Inject
	private IInitializeControlFields initializeControlFields;
	@Inject
	private IUpdateControlFields updateControlFields;
	@Inject
	private IPatchResource dataPatchUtility;
	@Inject
	private Provider<IOptimisticLocksFromRequest> locksFromRequest;
	@Inject
	private Provider<IOptimisticLocksForResponse> locksForResponse;
	@Inject
	private ObjectMapper objectMapper;

	@PostMapping
	public ResponseEntity<Customer> create(@RequestBody Customer customer, Principal principal) {
		setKeyService.setKey(customer, ENTITY_TYPE, customers);
		initializeControlFields.initializeControlFields(customer, userName(principal), MODEL_VERSION);
		return respond(HttpStatus.CREATED, (Customer) customers.insert(customer));
	}

	@GetMapping("/{id}")
	public ResponseEntity<Customer> get(@PathVariable String id) {
		Customer customer = find(id);
		return customer == null ? ResponseEntity.notFound().build() : respond(HttpStatus.OK, customer);
	}

	@PatchMapping("/{id}")
	public ResponseEntity<Customer> patch(@PathVariable String id, @RequestBody List<PatchElement> patch,
			@RequestHeader(value = HttpHeaders.IF_MATCH, required = false) String ifMatch, Principal principal) {
		Customer stored = find(id);
		if (stored == null) {
			return ResponseEntity.notFound().build();
		}
		IOptimisticLocksFromRequest locks = locksFromRequest.get();
		locks.setFromIfMatchAllowStar(ifMatch);
		String expected = locks.getValueSetFromIfMatch(LOCK_KEY, null);
		if (expected != null && !expected.equals(stored.getOptimisticLockingValue())) {
			return ResponseEntity.status(HttpStatus.PRECONDITION_FAILED).build();
		}
		Customer patched = objectMapper.convertValue(stored, Customer.class);
		dataPatchUtility.patchData(patched, patch);
		updateControlFields.updateControlFields(patched, stored, userName(principal), null);
		patched.setKey(stored.getKey());
		// the stored CAS: the provider refuses the update when the document changed since the read
		patched.setOptimisticLockingValue(stored.getOptimisticLockingValue());
		return respond(HttpStatus.OK, (Customer) customers.update(patched));
	}

	@DeleteMapping("/{id}")
	public ResponseEntity<Void> delete(@PathVariable String id) {
		Customer stored = find(id);
		if (stored == null) {
			return ResponseEntity.notFound().build();
		}
		customers.delete(stored);
		return ResponseEntity.noContent().build();
	}

	/**
	 * A write with a stale CAS gives 412; other storage failures 500.
	 */
	@ExceptionHandler(CouchbaseAggregateException.class)
	public ResponseEntity<Map<String, String>> storageFailed(CouchbaseAggregateException e) {
		boolean stale = e.getCauses().stream().anyMatch(c -> c.getError() instanceof CasMismatchException);
		return ResponseEntity.status(stale ? HttpStatus.PRECONDITION_FAILED : HttpStatus.INTERNAL_SERVER_ERROR)
				.body(Map.of("error", String.valueOf(e.getMessage())));
	}

	private Customer find(String id) {
		List<?> found = customers.get(List.of(id), Customer.class);
		return found.isEmpty() ? null : (Customer) found.get(0);
	}

	@ExceptionHandler({ResourcePatchException.class, OptimisticLocksMappingException.class})
	public ResponseEntity<Map<String, String>> refused(RuntimeException e) {
		return ResponseEntity.badRequest().body(Map.of("error", String.valueOf(e.getMessage())));
	}

	private ResponseEntity<Customer> respond(HttpStatus status, Customer customer) {
		IOptimisticLocksForResponse locks = locksForResponse.get();
		locks.add(LOCK_KEY, customer.getOptimisticLockingValue());
		return ResponseEntity.status(status).headers(locks.addETagToHeaders(new HttpHeaders())).body(customer);
	}

	private static String userName(Principal principal) {
		return principal == null ? "anonymous" : principal.getName();
	}
}
