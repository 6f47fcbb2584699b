/*
 * Around advice for methods that carry the customization marker. It runs the method, then sends
 * the first argument and the result to a mapping script. It then sends the result to a validation
 * script, and both script names come from the target class. Validation errors become a runtime
 * exception; otherwise the same result object is returned.
 */
package com.mellano.msbase.resource.entitycustomization;

import com.mellano.fndmisc.digital.customization.D1ScriptingCustRegistry;
import com.mellano.fndmisc.digital.customization.spi.D1ScriptingCustProviderAPI;

import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class CustomizeEntityAspect
{
    /**
     * Spring fills this through the bean that exposes the aspect singleton, and it stays null
     * until then.
     */
    @Inject
    protected D1ScriptingCustRegistry registry;

    @Around("execution(* *(..)) && @annotation(com.mellano.msbase.resource.entitycustomization.CustomizeEntity)")
    public Object customizeEntity(ProceedingJoinPoint joinPoint) throws Throwable
    {
        // The method runs with its original arguments before any check, so a method without
        // arguments still executes before the exception below.
        Object entity = joinPoint.proceed(joinPoint.getArgs());
        // For a target class named OrderResource this gives OrderResourceExtension, so the mapping
        // script is orderResourceExtension and the validation script is
        // validateOrderResourceExtension.
        String customizeEntityName = joinPoint.getTarget().getClass().getSimpleName()
                + EntityCustomizationConstants.JAVA_SCRIPT_SUFFIX;

        if (joinPoint.getArgs() != null && joinPoint.getArgs().length > 0)
        {
            // Mapping script name is the customization name with a lower-case first letter
            registry
                    .map(customizeEntityName.substring(0, 1).toLowerCase() + customizeEntityName.substring(1),
                            joinPoint.getArgs()[0],
                            entity,
                            D1ScriptingCustRegistry.MappingPolicy.COPY_IF_ABSENT);
        }
        else
            throw new RuntimeException("CustomizeEntity Aspect assumes first argument of the method is the entity origin.\n");


        D1ScriptingCustProviderAPI.Validation.ValidateResponse validateResponse =
                registry.validate(EntityCustomizationConstants.VALIDATE_JAVA_SCRIPT_PREFIX + customizeEntityName, entity);

        // A null reason list counts as no errors; otherwise the reasons are joined with a comma
        // and a newline.
        Optional.ofNullable(validateResponse.getErrorReasons()).ifPresent(errors -> {
            if (!errors.isEmpty())
            {
                throw new RuntimeException("Entity Validation Errors:\n" + errors.stream().map(Object::toString).collect(Collectors.joining(",\n")));
            }
        });

        return entity;
    }
}
