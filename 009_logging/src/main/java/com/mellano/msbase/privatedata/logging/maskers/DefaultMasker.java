/*
 * Uses the shared protected-data masker when it is enabled and present, and otherwise returns the
 * fixed text Masked. mask passes null straight through.
 */
package com.mellano.msbase.privatedata.logging.maskers;

import com.mellano.msnext.protecteddata.api.MaskerBeanHolder;

public class DefaultMasker extends BaseMasker {


	@Override
	public String mask(Object value) {

		if (null != value)
			return getDefault(value);
		else
			return null;
	}

	public String getDefault(Object value) {

		if (MaskerBeanHolder.getInstance().isProtectedDataEnabled()
				&& MaskerBeanHolder.getInstance().getMasker() != null)
			return MaskerBeanHolder.getInstance().getMasker().maskField(value);

		return "Masked";

	}
}
