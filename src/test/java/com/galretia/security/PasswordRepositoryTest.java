/*
 * Round-trips one account through the password repository file. Each step changes the user
 * database, saves, and reloads into a new repository, so the assertions read what was written to
 * disk. The user home is a temporary folder, and cleanUp resets it after the test.
 */
package com.galretia.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galretia.utils.SystemProperties;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tools > Password manager: the accounts added, changed and removed in the model of the dialog
 * are kept in passwordrepository.xml in the user home.
 */
public class PasswordRepositoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		SystemProperties.getInstance().cleanUp();
	}

	/**
	 * A fresh repository loaded from disk, so nothing held by an earlier instance can make an
	 * assertion pass.
	 */
	private static PasswordRepository reload() {
		PasswordRepository repository = new PasswordRepository();
		repository.loadRepository();
		return repository;
	}

	@Test
	public void accountsAreAddedChangedAndRemovedInTheRepositoryFile() throws Exception {
		SystemProperties.getInstance().setUserHomePath(tmp.getRoot().getPath() + File.separator);

		PasswordRepository repository = reload();
		// The password holds an ampersand and a double quote, both of which need escaping in XML;
		// reading it back unchanged checks that escaping.
		repository.getUserDB().addUser("mail", "bob", "s&cr\"et");
		repository.save();
		assertTrue(new File(tmp.getRoot(), "config/passwordrepository.xml").isFile());
		repository = reload();
		assertEquals("bob", repository.getUserDB().getUserInfo("mail").getUsername());
		assertEquals("s&cr\"et", repository.getUserDB().getUserInfo("mail").getPassword());

		// the dialog changes a password by replacing the account
		repository.getUserDB().delUser("mail");
		repository.getUserDB().addUser("mail", "bob", "new");
		repository.save();
		repository = reload();
		assertEquals("new", repository.getUserDB().getUserInfo("mail").getPassword());

		repository.getUserDB().delUser("mail");
		repository.save();
		// A removed account is expected to be absent, with getUserInfo returning null.
		assertNull(reload().getUserDB().getUserInfo("mail"));
	}
}
