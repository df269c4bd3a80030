/*
 * Robolectric tests for MimeLinPluginUpdateService. Each test mounts 100 MB, copies version 1 to
 * the stored MimeLinSDK.apk, publishes a plugin on a local server, then creates the service and
 * waits until it stops itself. After that it compares the stored file's bytes. The update is
 * expected to replace an older stored apk and to leave it alone when the published version is not
 * newer. When storage is full it is expected to keep the apk and show the space error.
 */
package com.mimelin.plugin;

import static com.ixlero.sdk.platform.PPSTestDevice.PLUGIN_V1;
import static com.ixlero.sdk.platform.PPSTestDevice.PLUGIN_V2;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ixlero.sdk.platform.PPSPlatform;
import com.ixlero.sdk.platform.PPSPlatformConstans.Country;
import com.ixlero.sdk.platform.PPSTestDevice;
import com.mimelin.plugin.utils.PPSPluginDownload;
import com.mimelin.plugin.utils.PPSResourcesUtil;
import com.mimelin.sdk.server.MimeLinServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MimeLinPluginUpdateServiceTest {
	private final File stored = new File(PPSPluginDownload.PLUGIN_PATH, "MimeLinSDK.apk");
	private MimeLinServer server;

	@Before
	public void setUp() throws Exception {
		server = new MimeLinServer();
		PPSPlatform.getInstance().setCountry(Country.China);
		PPSTestDevice.mountStorage(100);
		// mountStorage empties the plugin directory but does not create it, and Files.copy needs
		// the parent to exist.
		stored.getParentFile().mkdirs();
		Files.copy(PLUGIN_V1.toPath(), stored.toPath());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void update() throws Exception {
		// Only create() is run, with no start command, before waiting for the service to stop
		// itself.
		MimeLinPluginUpdateService service = Robolectric.buildService(MimeLinPluginUpdateService.class).create().get();
		PPSTestDevice.idleUntil(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void replacesTheStoredPluginWithANewerVersion() throws Exception {
		server.publishPlugin("China", 2, "3.7.5", PLUGIN_V2);
		update();
		assertArrayEquals(Files.readAllBytes(PLUGIN_V2.toPath()), Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void downloadsNothingWhenTheStoredPluginIsTheNewest() throws Exception {
		// 以版本 1 发布另一个文件：若被下载，存储的文件就会改变
		server.publishPlugin("China", 1, "3.7.5", PLUGIN_V2);
		update();
		assertArrayEquals(Files.readAllBytes(PLUGIN_V1.toPath()), Files.readAllBytes(stored.toPath()));
	}

	@Test
	public void showsTheSpaceErrorWhenStorageIsFull() throws Exception {
		server.publishPlugin("China", 2, "3.7.5", PLUGIN_V2);
		// mountStorage(1) also deletes the stored apk, so it is copied back to check that a full
		// disk leaves it unchanged.
		PPSTestDevice.mountStorage(1);
		Files.copy(PLUGIN_V1.toPath(), stored.toPath());
		update();
		assertEquals(PPSResourcesUtil.getStringFormResouse(RuntimeEnvironment.getApplication(),
				"mimelin_plugin_space_error"), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(PLUGIN_V1.toPath()), Files.readAllBytes(stored.toPath()));
	}
}
