package com.seltavio.cca.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.api.structure.MigrationPackage;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.AppContext;
import unnamed.BlacklistEntry;
import unnamed.ReportRequest;

/**
 * ServerSync against the backend stand-in (stubs/server) on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication());
		server = new StubServer(0);
		Preferences.Option.INTERNAL_SERVER_URL.set("http://127.0.0.1:" + server.start() + "/api/");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void reportSpam(String number) throws Protocol.APIException {
		for (int i = 0; i < 3; i++)
			Protocol.send(new ReportRequest(AppContext.numberParser.parse(number), "", "2", ""));
	}

	private static boolean stored(String number) {
		return new BlacklistEntry().load(number, false).find() != null;
	}

	@Test
	public void communityListIsDownloadedFirstThenOnlyWhenDueOrForced() throws Exception {
		reportSpam("+12125550101");
		assertTrue(ServerSync.perform(false));
		assertTrue(stored("+12125550101"));
		assertEquals(Constants.CommunityDownloadStatus.DOWNLOADED, Preferences.getCommunityDownloadStatus());

		reportSpam("+12125550102");
		assertTrue(ServerSync.perform(false));
		assertFalse(stored("+12125550102"));
		assertTrue(ServerSync.perform(true));
		assertTrue(stored("+12125550102"));
	}

	@Test
	public void failedFirstDownloadIsMarkedFailed() {
		server.stop();
		assertFalse(ServerSync.perform(false));
		assertEquals(Constants.CommunityDownloadStatus.FAILED, Preferences.getCommunityDownloadStatus());
	}

	@Test
	public void syncLeavesTheSettingsAsTheDevicesBackup() throws Exception {
		Preferences.Option.BLOCKING_PRIVATE_CALLS.set(true);
		assertTrue(ServerSync.perform(false));
		MigrationPackage devices = Protocol.send(new MigrationPackage());
		assertEquals(1, devices.devices.size());
		MigrationPackage backup = Protocol.send(new MigrationPackage(devices.devices.get(0).id));
		assertEquals("true", backup.data.getJSONObject("settings").getString("BLOCKING_PRIVATE_CALLS"));
		assertNotNull(backup.data.getJSONArray("rules"));
	}
}
