/*
 * Test subject shared by the logging tests: each field holds a fixed sample value read through a
 * getter, and the masking tests compare their output against these values. Each annotation
 * argument names the rule key that MaskingRulesTest looks up. City and phoneNumber have no
 * annotation, and phoneNumber is expected masked only when the customers domain marks it.
 */
package com.mellano.msbase.privatedata.logging;

import com.mellano.msbase.privatedata.annotations.NPI;
import com.mellano.msbase.privatedata.annotations.PCI;
import com.mellano.msbase.privatedata.annotations.PII;
import com.mellano.msbase.privatedata.annotations.SPI;
import com.mellano.msnext.protecteddata.api.ProtectedData;

/**
 * A model with one field per annotation kind, one without a rule and two in clear.
 */
@ProtectedData(domain = "customers", version = "1.0.0")
public class SampleCustomer {
    @PII("email")
    private String email = "ann@example.com";
    @PCI("cardNumber")
    private String cardNumber = "4111111111111111";
    @NPI("nationalId")
    private String nationalId = "AB 123456";
    @SPI("health")
    private String health = "flu";
    @PII("nickname")
    private String nickname = "annie";
    private String city = "Paris";
    private String phoneNumber = "5551234";

    public String getEmail() { return email; }
    public String getCardNumber() { return cardNumber; }
    public String getNationalId() { return nationalId; }
    public String getHealth() { return health; }
    public String getNickname() { return nickname; }
    public String getCity() { return city; }
    public String getPhoneNumber() { return phoneNumber; }
}
