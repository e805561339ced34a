/*
 * Returns an empty string as this branding's partner parameters, adding none of its own.
 */
package com.lantanix.android.branding.hightail;

import com.lantanix.android.branding.PartnerParamProvider;

public class HightailParamProvider implements PartnerParamProvider {
    @Override
    public String getPartnerParams() {
        return "";
    }
}
