package com.galretia.persistentmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UserInfoTest {

    @Test
    public void theRecordIsReadBackFromItsQueryString() {
        UserInfo info = UserInfo.newFromQueryString("id=42&firstname=J%C3%A9r%C3%B4me&lastname=Doe&email=jd%40example.org");
        info.setActivationKey("A1B2");

        UserInfo read = UserInfo.newFromQueryString(info.getAsQueryString());

        assertEquals("42", read.getId());
        assertEquals("Jérôme", read.getFirstName());
        assertEquals("Doe", read.getLastName());
        assertEquals("jd@example.org", read.getEmail());
    }

    @Test
    public void noKeyIsAcceptedSoNoRegistrationIsValid() {
        UserInfo info = UserInfo.newFromQueryString("id=42&email=jd%40example.org&activation=A1B2");

        assertFalse(info.isValidActivationKey("A1B2"));
        assertFalse(info.isValidRegistration());
    }

    @Test
    public void aMissingRecordIsAnUnregisteredUser() {
        assertNull(UserInfo.newFromQueryString(null).getId());
    }
}
