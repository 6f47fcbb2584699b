// Stand-in: the customization library's provider SPI, which no registry serves.
package com.mellano.fndmisc.digital.customization.spi;

import java.util.List;

/**
 * STAND-IN for the customization library's provider SPI, which no registry serves: only the validation
 * result type is used.
 */
public interface D1ScriptingCustProviderAPI {

	interface Validation {

		/**
		 * The reasons a validation script gave for refusing an entity; empty when it passes.
		 */
		class ValidateResponse {

			private final List<String> errorReasons;

			public ValidateResponse(List<String> errorReasons) {
				this.errorReasons = errorReasons;
			}

			public List<String> getErrorReasons() {
				return errorReasons;
			}
		}
	}
}
