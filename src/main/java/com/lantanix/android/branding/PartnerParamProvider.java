package com.lantanix.android.branding;

/** Interface for providing partner specific parameters. */
public interface PartnerParamProvider {

    /**
     * Gets partner specific parameters as a string.
     *
     * @return the partner param string
     */
    public String getPartnerParams();
}
