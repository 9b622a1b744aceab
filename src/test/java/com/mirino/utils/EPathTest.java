/*
 * Pins down how EPath joins and clones path strings, and which folders EGlobal picks for common,
 * UserFiles, per-user and share configs. Every test starts from an emptied root with a fixed
 * package, no csid and uid user1. The tests change EGlobal's singleton state, so setUp resets it
 * before each test and the last test also restores it at its end.
 */
package com.mirino.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirino.utils.EGlobal.EUserType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Rules behind every read or write of a config: EPath joining and EGlobal's user, share and common paths. */
@RunWith(RobolectricTestRunner.class)
public class EPathTest {
    private static final String PKG = "com.example.game";
    /**
     * A singleton, so uid, csid and package set in one test persist into the next unless reset.
     */
    private final EGlobal g = EGlobal.getInstance();

    @Before
    public void setUp() {
        // The root is emptied so that findPath never sees files left by an earlier test.
        EFile.remove(EGlobal.getCsRoot());
        g.setCurrentPackage(PKG);
        g.setCsid(null);
        g.setUid("user1");
    }

    @Test
    public void appendJoinsSegmentsCloneIsIndependentAndRelPathIsUnderTheRoot() {
        // Duplicate, leading and trailing slashes collapse into single separators, and "/", "" and
        // null add nothing.
        EPath p = new EPath("/a").append("b//c/").append("/d").append("x").append("/").append("").append((String) null);
        assertEquals("/a/b/c/d/x", p.toString());
        assertEquals("/a/b/c/d/x/e/f", p.clone().append(new EPath("e/f")).toString());

        EPath clone = p.clone().append("y");
        assertEquals("/a/b/c/d/x/y", clone.toString());
        // p is unchanged only because y went onto the clone; append itself modifies the receiver.
        assertEquals("/a/b/c/d/x", p.toString());
        assertEquals("/a/b/c/d", p.getParent().toString());

        String root = EGlobal.getCsRoot().toString();
        assertEquals("Effects/x.cfg", EGlobal.getEffectRoot().append("x.cfg").getRelPath());
        assertEquals("", new EPath("/elsewhere/Effects/x.cfg").getRelPath());
        // The root followed by 2 shares the root's leading characters but is not under it, so its
        // relative path is empty too.
        assertEquals("", new EPath(root + "2/x.cfg").getRelPath());
        // The shared root is not changed by appending to what getCsRoot returns
        assertEquals(root, EGlobal.getCsRoot().toString());
    }

    @Test
    public void renamingOrAppendingOneCharDropsTheCachedFile() {
        EPath from = EGlobal.getCsRoot().append("a.tmp");
        EPath to = EGlobal.getCsRoot().append("a");
        EFile.writeToFile(from, "x");
        assertTrue(from.exists());
        // renameTo points from at the target, so from still exists afterwards and yields the same
        // File as to.
        assertTrue(from.renameTo(to));
        assertTrue(from.exists());
        assertEquals(to.getFile(), from.getFile());

        // Appending after building from a File yields the appended File, not the cached one.
        assertEquals(new File("/a/b"), new EPath(new File("/a")).append("b").getFile());
    }

    @Test
    public void userShareAndCommonPathsFollowUidAndCsid() throws Exception {
        String root = EGlobal.getCsRoot().toString();
        // The per-user folder is the uid's MD5 in uppercase hex.
        String user = root + "/CsUsers/" + md5Upper("user1") + "/Effects/f/x";
        assertEquals(root + "/Effects/f/x", g.getPath("Effects", "f", "x", EUserType.NONE).toString());
        // DEF puts the file under a UserFiles folder inside the type folder; NONE uses the common
        // type folder.
        assertEquals(root + "/Effects/UserFiles/f/x", g.getPath("Effects", "f", "x", EUserType.DEF).toString());
        assertEquals(user, g.getPath("Effects", "f", "x", EUserType.XCS).toString());
        // With a uid and no csid, the user type is XCS.
        assertEquals(EUserType.XCS, g.getUserType());
        assertEquals(root + "/CsUsers/" + md5Upper("user1") + "/Effects/" + PKG + "/Resources/e1/desc.cfg",
                g.getEffectDescCfgPath(PKG, "e1", true).toString());
        assertEquals(root + "/Effects/" + PKG + "/Resources/e1/desc.cfg", g.getEffectDescCfgPath(PKG, "e1", false).toString());

        // findPath: the user's file, else UserFiles, else the common one
        assertEquals(root + "/Effects/f/x", g.findPath("Effects", "f", "x").toString());
        EFile.writeToFile(g.getPath("Effects", "f", "x", EUserType.DEF), "d");
        assertEquals(root + "/Effects/UserFiles/f/x", g.findPath("Effects", "f", "x").toString());
        EFile.writeToFile(g.getPath("Effects", "f", "x", EUserType.XCS), "u");
        assertEquals(user, g.findPath("Effects", "f", "x").toString());

        // A csid (share version) turns the user paths into the share folder
        g.setCsid("cs42");
        String share = root + "/Share/cs42/Effects/f/x";
        assertEquals(share, g.getPath("Effects", "f", "x", EUserType.SHARE).toString());
        assertEquals(share, g.getPath("Effects", "f", "x", EUserType.XCS).toString());
        assertEquals(EUserType.SHARE, g.getUserType());
        // The boolean overload with true follows the current user type, which is SHARE here.
        assertEquals(share, g.getPath("Effects", "f", "x", true).toString());
        // The sync uid wins over the csid
        g.setUid(EGlobal.SYNC_UID);
        // The sync uid gives DEF even while a csid is still set.
        assertEquals(EUserType.DEF, g.getUserType());
        // Restores the state that setUp also sets, so later tests start from a plain user.
        g.setCsid(null);
        g.setUid("user1");
    }

    private static String md5Upper(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, d) reads the digest as positive, and %032X keeps leading zeros to 32
        // digits.
        return String.format("%032X", new BigInteger(1, d));
    }
}
