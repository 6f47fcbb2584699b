/*
 * Serves create, list, read, patch, replace and delete on customers. Each operation is wrapped by
 * withPolicy, so the customer policy control runs before the operation and again on its response.
 * Reads and lists go through data-fencing handlers built at startup, and a retriever registered
 * for Customer lets fencing load a customer by id. Writes set the control fields, copy the stored
 * key and lock value on updates, and save through CustomerStore. respond puts the lock value into
 * the ETag, and isStale compares If-Match with it. Exception handlers turn storage, patch and
 * lock-mapping failures into HTTP answers.
 */
package com.mellano.example.ms.resources;

import com.mellano.example.ms.model.Customer;
import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.ICouchbaseDTOProvider;
import com.mellano.example.ms.policy.CustomerPolicyExecution;
import com.mellano.msb.resources.interfaces.policy.IPolicyInterception;
import com.mellano.msb.resources.interfaces.policy.models.IPolicyDecisionResult;
import com.mellano.msbase.queryparameters.Parameters;
import com.mellano.msbase.privatedata.logging.interfaces.ILogger;
import com.mellano.msbase.repository.events.interfaces.IInitializeControlFields;
import com.mellano.msbase.repository.events.interfaces.IUpdateControlFields;
import com.mellano.msbase.repository.key.services.interfaces.ISetKeyService;
import com.mellano.msbase.resource.datafencing.IDataFencingConsts;
import com.mellano.msbase.resource.datafencing.fetching.IRetrieveCustomer;
import com.mellano.msbase.resource.lock.implementation.OptimisticLocksMappingException;
import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksForResponse;
import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksFromRequest;
import com.mellano.msbase.resource.patch.exception.ResourcePatchException;
import com.mellano.msbase.resource.patch.interfaces.IPatchResource;
import com.mellano.msbase.resource.patch.model.PatchElement;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import com.couchbase.client.core.error.CasMismatchException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The customers resource of the example microservice. Customers are stored through the Couchbase
 * provider (CustomerStore); the key comes from the set-key service with an id from the provider's
 * id generator, the lock value is the document's CAS, the control fields from the control-field
 * beans, PATCH goes through the patch resource and the lock value travels in If-Match / ETag.
 */
@RestController
@RequestMapping("/customers")
public class CustomersResource {

	private static final Logger LOG = LoggerFactory.getLogger(CustomersResource.class);

	/**
	 * The entity type handed to the set-key service when a key is created.
	 */
	static final String ENTITY_TYPE = "Customer";
	/**
	 * The name under which the lock value goes into the ETag and is read back from If-Match; both
	 * sides must use the same name.
	 */
	static final String LOCK_KEY = "version";
	/**
	 * The model version stamped on new customers by the control-field initializer.
	 */
	static final String MODEL_VERSION = "1";
	static final String[] POLICY_CONTROLS = { CustomerPolicyExecution.POLICY_CONTROL };

	@Inject
	private CustomerStore customers;
	@Inject
	private ICouchbaseDTOProvider couchbaseDTOProvider;

	@Inject
	private ISetKeyService setKeyService;
	@Inject
	private IInitializeControlFields initializeControlFields;
	@Inject
	private IUpdateControlFields updateControlFields;
	@Inject
	private IPatchResource dataPatchUtility;
	/**
	 * Both lock helpers are fetched anew on every call of isStale and respond rather than held.
	 */
	@Inject
	private Provider<IOptimisticLocksFromRequest> locksFromRequest;
	@Inject
	private Provider<IOptimisticLocksForResponse> locksForResponse;
	@Inject
	private ObjectMapper objectMapper;
	@Inject
	private CustomerListing customerListing;
	@Inject
	private MessageSource messageSource;
	@Inject
	private ILogger log;
	@Inject
	private CustomerMapper customerMapper;
	/**
	 * The shared map that data fencing uses to find a retriever per DTO class; this resource adds
	 * the Customer entry at startup.
	 */
	@Inject
	@Named(IDataFencingConsts.RETRIEVE_CUSTOMER_MAP_BEAN_NAME)
	private Map<Class, IRetrieveCustomer> retrieveCustomerMap;
	@Inject
	private IPolicyInterception policyInterception;

	/**
	 * Defaults to false, so listed customers of other callers are dropped rather than the whole
	 * list being refused.
	 */
	@Value("${example.customers.list-throw-on-invalid:false}")
	private boolean listThrowOnInvalid;

	private CustomerReadHandler readHandler;
	private CustomerListHandler listHandler;

	/**
	 * Data fencing: customers are found by id for the checks, and reads go through the fenced handler.
	 */
	@PostConstruct
	void registerDataFencing() {
		// Registered after injection, once the store is set. Fencing loads customers through
		// CustomerStore.get, which returns null for a missing or deleted customer.
		retrieveCustomerMap.put(Customer.class, new CustomerRetriever(customers::get));
		// The handlers wrap private methods, so fencing runs around read and listed, not around
		// the public mappings.
		readHandler = new CustomerReadHandler(this::read);
		listHandler = new CustomerListHandler(this::listed, listThrowOnInvalid);
	}

	@PostMapping
	public ResponseEntity<Customer> create(@RequestBody Customer customer, Principal principal, Parameters parameters) {
		return withPolicy("createCustomer", parameters, () -> createCustomer(customer, principal));
	}

	private ResponseEntity<Customer> createCustomer(Customer customer, Principal principal) {
		// The mapper runs the customization scripts and answers 400 for a failed validation. The
		// key is set afterwards because the mapper returns a new instance.
		customer = customerMapper.map(customer);
		setKeyService.setKey(customer, ENTITY_TYPE, couchbaseDTOProvider);
		initializeControlFields.initializeControlFields(customer, userName(principal), MODEL_VERSION);
		// With no lock value the store inserts, and it copies the new CAS back onto customer so
		// respond can put it into the ETag.
		customers.put(customer);
		log.info("Created customer {}", customer);
		return respond(HttpStatus.CREATED, customer);
	}

	@GetMapping
	public ResponseEntity<List<Customer>> list(Parameters parameters) {
		return withPolicy("listCustomers", parameters, () -> listHandler.execute(parameters));
	}

	private ResponseEntity<List<Customer>> listed(Parameters parameters) {
		// Copied into an ArrayList because the list handler requires a modifiable body, from which
		// data fencing may drop customers.
		return ResponseEntity.ok(new ArrayList<>(customerListing.list(customers.values(), parameters)));
	}

	@GetMapping("/{id}")
	public ResponseEntity<?> get(Parameters parameters) {
		// The cast lets withPolicy infer one type; the handler takes the id from the request's
		// path variables.
		return withPolicy("getCustomer", parameters, () -> (ResponseEntity<Object>) readHandler.execute(parameters));
	}

	private ResponseEntity<?> read(String id) {
		Locale locale = LocaleContextHolder.getLocale();
		Customer customer = customers.get(id);
		// A missing customer gets a localized error body built from the customer.notFound message,
		// with the id as its argument.
		return customer == null
				? ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(Map.of("error", messageSource.getMessage("customer.notFound", new Object[] {id}, locale)))
				: respond(HttpStatus.OK, customer);
	}

	@PatchMapping("/{id}")
	public ResponseEntity<Customer> patch(@PathVariable String id, @RequestBody List<PatchElement> patch,
			@RequestHeader(value = HttpHeaders.IF_MATCH, required = false) String ifMatch, Principal principal,
			Parameters parameters) {
		return withPolicy("patchCustomer", parameters, () -> patchCustomer(id, patch, ifMatch, principal));
	}

	private ResponseEntity<Customer> patchCustomer(String id, List<PatchElement> patch, String ifMatch,
			Principal principal) {
		Customer stored = customers.get(id);
		if (stored == null) {
			return ResponseEntity.notFound().build();
		}
		// Checked before patching, so a stale If-Match answers 412 without writing. The store's
		// CAS still refuses a change made after this read.
		if (isStale(ifMatch, stored)) {
			return ResponseEntity.status(HttpStatus.PRECONDITION_FAILED).build();
		}
		// The patch is applied to a JSON copy, so stored stays untouched and serves as the
		// previous state for updateControlFields.
		Customer patched = objectMapper.convertValue(stored, Customer.class);
		dataPatchUtility.patchData(patched, patch);
		updateControlFields.updateControlFields(patched, stored, userName(principal), null);
		// Key and lock value are taken from stored, so patch operations on them cannot move the
		// document or change the CAS used.
		patched.setKey(stored.getKey());
		// A non-null lock value makes the store update with it as CAS instead of inserting.
		patched.setOptimisticLockingValue(stored.getOptimisticLockingValue());
		customers.put(patched);
		LOG.info("Patched customer {}", patched);
		return respond(HttpStatus.OK, patched);
	}

	@PutMapping("/{id}")
	public ResponseEntity<Customer> replace(@PathVariable String id, @RequestBody Customer customer,
			@RequestHeader(value = HttpHeaders.IF_MATCH, required = false) String ifMatch, Principal principal,
			Parameters parameters) {
		return withPolicy("replaceCustomer", parameters, () -> {
			Customer stored = customers.get(id);
			if (stored == null) {
				return ResponseEntity.notFound().build();
			}
			if (isStale(ifMatch, stored)) {
				return ResponseEntity.status(HttpStatus.PRECONDITION_FAILED).build();
			}
			// The body's key and lock value are overwritten from stored, so the path id, not the
			// body, picks the document.
			updateControlFields.updateControlFields(customer, stored, userName(principal), null);
			customer.setKey(stored.getKey());
			customer.setOptimisticLockingValue(stored.getOptimisticLockingValue());
			customers.put(customer);
			return respond(HttpStatus.OK, customer);
		});
	}

	@DeleteMapping("/{id}")
	public ResponseEntity<Void> delete(@PathVariable String id, Parameters parameters) {
		// remove returns null for a missing or deleted customer, which gives 404; otherwise the
		// answer is 204.
		return withPolicy("deleteCustomer", parameters, () -> customers.remove(id) == null
				? ResponseEntity.notFound().build() : ResponseEntity.noContent().build());
	}

	/**
	 * Enforces the customer policy control on the request before the delegate runs, and on its response after.
	 */
	private <T> ResponseEntity<T> withPolicy(String operationId, Parameters parameters,
			Supplier<ResponseEntity<T>> delegate) {
		// The results of the before step are handed to the after step, so both steps apply the
		// same decision.
		List<IPolicyDecisionResult> results = policyInterception.executeBeforeDelegate(POLICY_CONTROLS, Customer.class,
				operationId, false, parameters);
		// If the before step throws, the delegate never runs.
		return policyInterception.executeAfterDelegate(delegate.get(), Customer.class, results, parameters);
	}

	/**
	 * A write with a stale CAS gives 412; other storage failures 500.
	 */
	@ExceptionHandler(CouchbaseAggregateException.class)
	public ResponseEntity<Map<String, String>> storageFailed(CouchbaseAggregateException e) {
		// A single CAS mismatch among the causes makes the whole failure a 412, for example an
		// update racing another write; otherwise the answer is 500.
		boolean stale = e.getCauses().stream().anyMatch(c -> c.getError() instanceof CasMismatchException);
		return ResponseEntity.status(stale ? HttpStatus.PRECONDITION_FAILED : HttpStatus.INTERNAL_SERVER_ERROR)
				.body(Map.of("error", String.valueOf(e.getMessage())));
	}

	/**
	 * Malformed patches and lock headers that cannot be mapped answer 400 with the exception's
	 * message.
	 */
	@ExceptionHandler({ResourcePatchException.class, OptimisticLocksMappingException.class})
	public ResponseEntity<Map<String, String>> refused(RuntimeException e) {
		return ResponseEntity.badRequest().body(Map.of("error", String.valueOf(e.getMessage())));
	}

	private ResponseEntity<Customer> respond(HttpStatus status, Customer customer) {
		// The lock value set by CustomerStore.put, or loaded by get, goes into the ETag under
		// LOCK_KEY.
		IOptimisticLocksForResponse locks = locksForResponse.get();
		locks.add(LOCK_KEY, customer.getOptimisticLockingValue());
		return ResponseEntity.status(status).headers(locks.addETagToHeaders(new HttpHeaders())).body(customer);
	}

	/**
	 * Whether If-Match carries a lock value other than the stored customer's; an absent or * If-Match is not stale.
	 */
	private boolean isStale(String ifMatch, Customer stored) {
		IOptimisticLocksFromRequest locks = locksFromRequest.get();
		locks.setFromIfMatchAllowStar(ifMatch);
		// null is the fallback for a missing LOCK_KEY, and a null expected value makes the method
		// return false.
		String expected = locks.getValueSetFromIfMatch(LOCK_KEY, null);
		// For example, If-Match carrying lock value 5 against a stored 7 gives true and the caller
		// answers 412.
		return expected != null && !expected.equals(stored.getOptimisticLockingValue());
	}

	private static String userName(Principal principal) {
		// A caller without a principal is recorded as "anonymous" in the control fields.
		return principal == null ? "anonymous" : principal.getName();
	}
}
