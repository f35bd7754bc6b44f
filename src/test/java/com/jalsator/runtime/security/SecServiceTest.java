/*
 * Exercises SecService, a keychain-like item store, through its ISecService binder interface under
 * Robolectric. setUp installs three packages under three uids and makes A the caller, and each
 * test then drives the service through its add, copyMatching, update and delete calls. The tests
 * cover the full Parcel round trip, duplicate rejection and the return options, type and
 * access-group checks, and a package replaced by one with another signer. Items are built as maps
 * of constant names to values by item and map.
 */
package com.jalsator.runtime.security;

import static com.jalsator.runtime.security.SecKeyConstant.*;
import static com.jalsator.runtime.security.SecValueConstant.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.jalsator.runtime.security.types.SecDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecServiceTest {
    private static final String A = "com.example.a";
    private static final String B = "com.example.b";
    private static final String C = "com.example.c";

    /**
     * Kept as a field so the package-replacement test can remove and reinstall A after setUp.
     */
    private ShadowPackageManager mPm;

    // Android's part: three installed packages, A and B signed alike, C otherwise; the caller is A.
    @Before
    public void setUp() {
        mPm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        install(A, "0a0a");
        install(B, "0a0a");
        install(C, "0c0c");
        // Name and package list are set separately for each uid, so either lookup by uid resolves
        // to its one package.
        mPm.setNameForUid(10001, A);
        mPm.setPackagesForUid(10001, A);
        mPm.setNameForUid(10002, B);
        mPm.setPackagesForUid(10002, B);
        mPm.setNameForUid(10003, C);
        mPm.setPackagesForUid(10003, C);
        // Binder.getCallingUid reports this uid to the service; tests switch it to 10002 or 10003
        // to act as B or C.
        ShadowBinder.setCallingUid(10001);
    }

    /**
     * Signature parses the string as hex, so equal strings give equal signatures; that is all that
     * makes A and B share a signer.
     */
    private void install(String packageName, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(signature)};
        mPm.installPackage(info);
    }

    /**
     * Idling the main looper runs the receivers registered for this intent before the next
     * assertion; without it the service would not yet have seen the package change.
     */
    private static void broadcast(String action, String packageName) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action, Uri.fromParts("package", packageName, null)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * create() runs onCreate first; asInterface on the local binder returns the stub itself, so
     * these calls skip Parcel.
     */
    private static ISecService bind(ServiceController<SecService> controller) {
        return ISecService.Stub.asInterface(controller.create().get().onBind(new Intent()));
    }

    /** A generic password of service "s" with the given keys and values. */
    private static Map<String, Object> item(Object... keysAndValues) {
        // The given pairs are put after the defaults, so a later kSecClass or kSecAttrService pair
        // replaces "s" or the class.
        Map<String, Object> map = map(kSecClass, kSecClassGenericPassword, kSecAttrService, "s");
        map.putAll(map(keysAndValues));
        return map;
    }

    /**
     * Takes key, value pairs: map(kSecClass, kSecClassGenericPassword) gives {kSecClass.name:
     * kSecClassGenericPassword.name}. An odd count throws ArrayIndexOutOfBoundsException at i + 1.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            map.put(((SecKeyConstant) keysAndValues[i]).name,
                    value instanceof SecValueConstant ? ((SecValueConstant) value).name : value);
        }
        return map;
    }

    private static byte[] bytes(String s) {
        return s.getBytes();
    }

    @Test
    public void callerAddsFindsUpdatesAndDeletesThroughTheBinder() throws Exception {
        IBinder binder = Robolectric.setupService(SecService.class).onBind(new Intent());
        // Wrapped so that queryLocalInterface misses: calls go through Proxy, Parcel and onTransact.
        IBinder remote = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                new Class<?>[] {IBinder.class}, (proxy, method, args) ->
                        method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args));
        // Every method other than queryLocalInterface, transact included, is forwarded unchanged
        // to the service's real binder.
        ISecService sec = ISecService.Stub.asInterface(remote);

        // Without a return flag, addItem answers with a result code; the access group is not
        // given, and the read below expects the caller's package.
        assertEquals(SecurityResult.SUCCESS, sec.addItem(item(kSecAttrAccount, "me", kSecValueData, bytes("pw1"))));
        Map<?, ?> found = (Map<?, ?>) sec.copyMatching(item(kSecAttrAccount, "me", kSecReturnAttributes, true, kSecReturnData, true));
        assertEquals(A, found.get(kSecAttrAccessGroup.name));
        assertArrayEquals(bytes("pw1"), (byte[]) found.get(kSecValueData.name));
        // Kept to check below that an update leaves the creation date as it was.
        long created = ((SecDate) found.get(kSecAttrCreationDate.name)).value;

        // The shadow clock moves exactly 5 s, so the modification date must read created + 5000
        // ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(SecurityResult.SUCCESS, sec.update(item(kSecAttrAccount, "me"), map(kSecValueData, bytes("pw2"))));
        found = (Map<?, ?>) sec.copyMatching(item(kSecAttrAccount, "me", kSecReturnAttributes, true, kSecReturnData, true));
        assertArrayEquals(bytes("pw2"), (byte[]) found.get(kSecValueData.name));
        assertEquals(created, ((SecDate) found.get(kSecAttrCreationDate.name)).value);
        assertEquals(created + 5000, ((SecDate) found.get(kSecAttrModificationDate.name)).value);

        assertEquals(SecurityResult.SUCCESS, sec.delete(item(kSecAttrAccount, "me")));
        // On no match, copyMatching returns the result code itself instead of a map.
        assertEquals(SecurityResult.ITEM_NOT_FOUND, sec.copyMatching(item(kSecAttrAccount, "me")));

        // Values reach SQL as literals, a quote in one included.
        assertEquals(SecurityResult.SUCCESS, sec.addItem(item(kSecAttrAccount, "o'clock")));
        assertEquals("o'clock", ((Map<?, ?>) sec.copyMatching(item(kSecAttrAccount, "o'clock"))).get(kSecAttrAccount.name));
    }

    @Test
    public void addRefusesDuplicatesAndQueriesReturnWhatTheyAskFor() throws Exception {
        ISecService sec = bind(Robolectric.buildService(SecService.class));

        // With kSecReturnAttributes, addItem returns the added item's attributes instead of a
        // code.
        Map<?, ?> added = (Map<?, ?>) sec.addItem(item(kSecAttrAccount, "one", kSecValueData, bytes("1"), kSecReturnAttributes, true));
        assertEquals("one", added.get(kSecAttrAccount.name));
        // Same class, service and account as "one": refused even though the data differs.
        assertEquals(SecurityResult.DUPLICATE_ITEM, sec.addItem(item(kSecAttrAccount, "one", kSecValueData, bytes("other"))));
        assertEquals(SecurityResult.SUCCESS, sec.addItem(item(kSecAttrAccount, "two", kSecValueData, bytes("2"))));

        // No return flag and no match limit: one attributes map comes back, holding no data.
        Map<?, ?> one = (Map<?, ?>) sec.copyMatching(item());
        assertTrue(one.containsKey(kSecAttrAccount.name) && !one.containsKey(kSecValueData.name));
        // kSecMatchLimitAll turns the result into a list, here of both items.
        assertEquals(2, ((List<?>) sec.copyMatching(item(kSecMatchLimit, kSecMatchLimitAll))).size());
        assertArrayEquals(bytes("2"), (byte[]) sec.copyMatching(item(kSecAttrAccount, "two", kSecReturnData, true)));
        // An update's item list picks its rows: "two", the second row, alone.
        assertEquals(SecurityResult.SUCCESS, sec.update(item(kSecMatchItemList, new long[] {2}), map(kSecValueData, bytes("3"))));
        // "one" still holds "1", so the update reached row 2 only.
        assertArrayEquals(bytes("1"), (byte[]) sec.copyMatching(item(kSecAttrAccount, "one", kSecReturnData, true)));
    }

    @Test
    public void wronglyTypedValuesAndOtherSignersGroupsAreRefused() throws Exception {
        ISecService sec = bind(Robolectric.buildService(SecService.class));

        // A Long account, an unknown accessibility value and an unknown class each give PARAM.
        assertEquals(SecurityResult.PARAM, sec.addItem(item(kSecAttrAccount, 5L)));
        assertEquals(SecurityResult.PARAM, sec.addItem(item(kSecAttrAccessible, "kSecAttrAccessibleNever")));
        assertEquals(SecurityResult.PARAM, sec.copyMatching(map(kSecClass, "kSecClassSecret")));

        // C is signed with a different signature from A, so both writing and reading its group
        // fail.
        assertEquals(SecurityResult.AUTH_FAILED, sec.addItem(item(kSecAttrAccessGroup, C)));
        assertEquals(SecurityResult.AUTH_FAILED, sec.copyMatching(item(kSecAttrAccessGroup, C)));
        // B's group is A's to use, as they are signed alike; B reads it, C does not.
        assertEquals(SecurityResult.SUCCESS, sec.addItem(item(kSecAttrAccessGroup, B, kSecAttrAccount, "shared")));
        // An update moves an item only to a group that an add may use.
        assertEquals(SecurityResult.SUCCESS, sec.addItem(item(kSecAttrAccount, "moved")));
        assertEquals(SecurityResult.AUTH_FAILED, sec.update(item(kSecAttrAccount, "moved"), map(kSecAttrAccessGroup, C)));
        // The refused update leaves the item in A's group.
        assertEquals(A, ((Map<?, ?>) sec.copyMatching(item(kSecAttrAccount, "moved"))).get(kSecAttrAccessGroup.name));
        assertEquals(SecurityResult.SUCCESS, sec.update(item(kSecAttrAccount, "moved"), map(kSecAttrAccessGroup, B)));
        // From here the caller is B.
        ShadowBinder.setCallingUid(10002);
        assertEquals(B, ((Map<?, ?>) sec.copyMatching(item(kSecAttrAccount, "shared"))).get(kSecAttrAccessGroup.name));
        assertEquals(B, ((Map<?, ?>) sec.copyMatching(item(kSecAttrAccount, "moved"))).get(kSecAttrAccessGroup.name));
        ShadowBinder.setCallingUid(10003);
        // C, reading without naming a group, simply finds nothing rather than an auth failure.
        assertEquals(SecurityResult.ITEM_NOT_FOUND, sec.copyMatching(item(kSecAttrAccount, "shared")));
    }

    @Test
    public void anotherSignersPackageOfTheSameNameCannotReadOldItemsAcrossRestarts() throws Exception {
        ServiceController<SecService> controller = Robolectric.buildService(SecService.class);
        ISecService sec = bind(controller);
        assertEquals(SecurityResult.SUCCESS, sec.addItem(item(kSecAttrAccount, "me", kSecValueData, bytes("old"))));

        // A is removed and reinstalled under the same name but with C's signature, each change
        // announced by broadcast.
        mPm.removePackage(A);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, A);
        install(A, "0c0c");
        broadcast(Intent.ACTION_PACKAGE_ADDED, A);
        // The item stored before the replacement is not visible to the new signer.
        assertEquals(SecurityResult.ITEM_NOT_FOUND, sec.copyMatching(item(kSecAttrAccount, "me")));
        assertEquals(SecurityResult.SUCCESS, sec.addItem(item(kSecAttrAccount, "me", kSecValueData, bytes("new"))));

        // The credentials outlive the service: the new package still reads its own item only.
        controller.destroy();
        sec = bind(Robolectric.buildService(SecService.class));
        List<?> found = (List<?>) sec.copyMatching(item(kSecMatchLimit, kSecMatchLimitAll, kSecReturnData, true));
        assertEquals(1, found.size());
        assertArrayEquals(bytes("new"), (byte[]) found.get(0));
    }
}
