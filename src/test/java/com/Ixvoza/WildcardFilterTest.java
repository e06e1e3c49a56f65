/*
 * Plain JUnit tests of WildcardFilter, whose accept(dir, name) compares a name against a mask and
 * a set of attribute bits. The mask must cover the whole name, ignoring case, with * and ? as
 * wildcards and every other character taken literally. Folders and names that start with a dot
 * pass only when their attribute bit is given.
 */
package com.Ixvoza;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WildcardFilterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private boolean accepts(String mask, int attributes, String name){
		return new WildcardFilter(mask, attributes).accept(folder.getRoot(), name);
	}

	@Test
	public void masksMatchWholeNamesIgnoringCase(){
		assertTrue(accepts("*.TXT", 0, "notes.txt"));
		// The match is anchored at both ends, so the trailing .bak fails.
		assertFalse(accepts("*.txt", 0, "notes.txt.bak"));
		assertTrue(accepts("?b.js", 0, "ab.js"));
		assertFalse(accepts("?b.js", 0, "aab.js"));
		// A dot in the mask only matches a dot; the next checks show that + and parentheses are
		// literal too.
		assertFalse(accepts("a.b", 0, "axb"));
		assertTrue(accepts("c++(1).txt", 0, "C++(1).txt"));
		assertFalse(accepts("c++.txt", 0, "cc.txt"));
	}

	@Test
	public void aNameWithoutADotMatchesAMaskWithOne(){
		// A name without a dot still matches *.*, but an extension in the mask must be present in
		// the name.
		assertTrue(accepts("*.*", 0, "README"));
		assertFalse(accepts("*.txt", 0, "README"));
	}

	@Test
	public void foldersAndHiddenFilesNeedTheirAttributes() throws Exception {
		folder.newFolder("fonts.d");
		folder.newFile(".hidden.txt");
		assertFalse(accepts("*.d", 0, "fonts.d"));
		// 0x10 admits folders and 0x02 admits names starting with a dot; with 0, both are refused.
		assertTrue(accepts("*.d", 0x10, "fonts.d"));
		assertFalse(accepts("*.txt", 0, ".hidden.txt"));
		assertTrue(accepts("*.txt", 0x02, ".hidden.txt"));
	}
}
