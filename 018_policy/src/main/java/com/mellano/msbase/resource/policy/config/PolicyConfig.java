/*
 * Registers the policy enforcement components as Spring beans, each built with its no-argument
 * constructor so that PolicyDecision and PolicyInterception get their collaborators through field
 * injection afterwards. Every type that PolicyDecision injects (execution factory, validations,
 * configurations, JSON helper, pre/post filters, result helper) is supplied here, as is the
 * IPolicyDecision that PolicyInterception injects, so removing one of these beans leaves an
 * injection point unsatisfied. The request filter is the only bean registered under a condition.
 */
package com.mellano.msbase.resource.policy.config;

import com.mellano.msb.resources.interfaces.policy.IPolicyInterception;
import com.mellano.msbase.resource.policy.enforcement.IPolicyDecision;
import com.mellano.msbase.resource.policy.enforcement.PolicyDecision;
import com.mellano.msbase.resource.policy.enforcement.PolicyInterception;
import com.mellano.msbase.resource.policy.enforcement.filters.IPolicyActionPrePostFilters;
import com.mellano.msbase.resource.policy.enforcement.filters.PolicyActionPrePostFilters;
import com.mellano.msbase.resource.policy.enforcement.validations.IPolicyEnforcementValidations;
import com.mellano.msbase.resource.policy.enforcement.validations.PolicyEnforcementValidations;
import com.mellano.msbase.resource.policy.execution.IPolicyExecutionFactory;
import com.mellano.msbase.resource.policy.execution.PolicyExecutionFactory;
import com.mellano.msbase.resource.policy.filter.MultiReadHttpRequestFilter;
import com.mellano.msbase.resource.policy.util.IJsonHelper;
import com.mellano.msbase.resource.policy.util.IPolicyDecisionResultHelper;
import com.mellano.msbase.resource.policy.util.JsonHelper;
import com.mellano.msbase.resource.policy.util.PolicyDecisionResultHelper;

import javax.servlet.Filter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Bean names come from the method names, for example getPolicyDecision and
 * policyDecisionResultHelper, so renaming a method also renames its bean.
 */
@Configuration
public class PolicyConfig {

  @Bean
  public IPolicyInterception getPolicyInterception() {
      return new PolicyInterception();
  }
  
  @Bean
  public IPolicyDecision getPolicyDecision() {
      return new PolicyDecision();
  }
  
  @Bean
  public IPolicyEnforcementValidations getPolicyEnforcementValidations() {
      return new PolicyEnforcementValidations();
  }
  
  @Bean
  public PolicyConfigurations getPolicyConfigurations() {
      return new PolicyConfigurations();
  }
  
  /**
   * Filter that wraps the HttpServletRequest with MultiReadHttpRequestWrapper in order to provide a
   * re-readable request (HttpServletRequest#getInputStream() may be called multiple times).
   * It is only added when IdempotencyConfig is not available.
   */
  @Bean
  @ConditionalOnMissingBean(type = "com.mellano.msbase.idempotency.config.IdempotencyConfig")
  public Filter getMultiReadHttpRequestFilter()
  {
    // PolicyDecision reads the request body twice in one pre-delegate pass, once for the field
    // check and once for the characteristic check, which is why the body has to stay readable.
    return new MultiReadHttpRequestFilter();
  }
  
  @Bean
  public IJsonHelper getJsonHelper() {
    return new JsonHelper();
  }
  
  @Bean
  public IPolicyDecisionResultHelper policyDecisionResultHelper() {
    return new PolicyDecisionResultHelper();
  }

  @Bean
  public IPolicyActionPrePostFilters policyActionPrePostFilters() {
      return new PolicyActionPrePostFilters();
  }

  @Bean
  public IPolicyExecutionFactory getPolicyExecutionFactory() {
      return new PolicyExecutionFactory();
  }

}
