package com.galretia.persistentmodel;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The product registration record of the user.
 * 
 * It is kept (by the register manager) and sent to the registration server as a
 * query string: "id=...&firstname=...&lastname=...&email=...&activation=...".
 * Fields that this class does not know are kept as they are.
 * 
 * The activation key is checked by the registration server. Nothing in the
 * program defines how a key could be verified locally, so no key is accepted
 * as valid here, and a registration is never valid without a valid key.
 */
public final class UserInfo {

	private static final String IDKEY = "id";
	private static final String FIRSTNAMEKEY = "firstname";
	private static final String LASTNAMEKEY = "lastname";
	private static final String EMAILKEY = "email";
	private static final String ACTIVATIONKEY = "activation";

	private static final String PAIRSEPARATOR = "&";
	private static final String VALUESEPARATOR = "=";

	/** The fields of the record, in their order */
	private LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

	private UserInfo() {
	}

	/**
	 * Build a record from its query string.
	 * 
	 * @param queryString
	 *            the record as a query string, may be null
	 * @return the record, empty when the query string is null
	 */
	public static UserInfo newFromQueryString(String queryString) {
		UserInfo info = new UserInfo();
		if (queryString == null) {
			return info;
		}
		String[] pairs = queryString.split(PAIRSEPARATOR);
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].length() == 0) {
				continue;
			}
			int pos = pairs[i].indexOf(VALUESEPARATOR);
			if (pos < 0) {
				info.fields.put(decode(pairs[i]), "");
			} else {
				info.fields.put(decode(pairs[i].substring(0, pos)), decode(pairs[i].substring(pos + 1)));
			}
		}
		return info;
	}

	/**
	 * @return the record as a query string
	 */
	public String getAsQueryString() {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (query.length() > 0) {
				query.append(PAIRSEPARATOR);
			}
			query.append(encode(field.getKey())).append(VALUESEPARATOR).append(encode(field.getValue()));
		}
		return query.toString();
	}

	/**
	 * @return the id given by the registration server, or null when the user is not registered
	 */
	public String getId() {
		return fields.get(IDKEY);
	}

	public void setId(String id) {
		setField(IDKEY, id);
	}

	public String getFirstName() {
		return fields.get(FIRSTNAMEKEY);
	}

	public String getLastName() {
		return fields.get(LASTNAMEKEY);
	}

	public String getEmail() {
		return fields.get(EMAILKEY);
	}

	/**
	 * Store the activation key, or remove it when null.
	 * 
	 * @param activationKey
	 */
	public void setActivationKey(String activationKey) {
		setField(ACTIVATIONKEY, activationKey);
	}

	/**
	 * A registration is valid when the user has an id and a valid activation key.
	 * 
	 * @return true if the registration is valid
	 */
	public boolean isValidRegistration() {
		return (getId() != null) && isValidActivationKey(fields.get(ACTIVATIONKEY));
	}

	/**
	 * Check an activation key against this record.
	 * 
	 * No verification of a key is defined in the program: a key cannot be
	 * verified, so it is never accepted.
	 * 
	 * @param activationKey
	 *            the key to check
	 * @return false
	 */
	public boolean isValidActivationKey(String activationKey) {
		return false;
	}

	private void setField(String key, String value) {
		if (value == null) {
			fields.remove(key);
		} else {
			fields.put(key, value);
		}
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
