package cn.velvevik.remote;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

	@Test
	public void directLoginShowsMainScreen() {
		login();
		assertTrue(log().contains("已连接"));
	}
}
