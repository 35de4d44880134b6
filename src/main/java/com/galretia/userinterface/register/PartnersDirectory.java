package com.galretia.userinterface.register;

import java.util.HashMap;
import java.util.Set;

/**
 * The list of partner reference
 */
public final class PartnersDirectory {
	private HashMap<String, PartnerReference> partners = new HashMap<String, PartnerReference>();

	/**
	 * Add a partner
	 * 
	 * @param pRef
	 */
	public void addPartner(PartnerReference pRef) {
		// Entries are keyed by id, so a later partner with the same id replaces the earlier one.
		// HashMap also accepts a null id.
		partners.put(pRef.getId(), pRef);
	}

	/**
	 * Get a partner
	 * 
	 * @param pId
	 */
	public PartnerReference getPartner(String pId) {
		return partners.get(pId);
	}

	/**
	 * @return the ids
	 */
	public Set<String> getIds() {
		// This is a live view of the keys, not a copy, so later additions show through it.
		return partners.keySet();
	}

}
