package SK.Beldelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.asn1.ASN1Integer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VarUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Standard base64 of these bytes is "++//YQ==", which uses both characters that base64url replaces.
	private static final byte[] DATA = {(byte) 0xFB, (byte) 0xEF, (byte) 0xFF, 0x61};

	@Test
	public void base64UrlDecodesEncodesAndConvertsForVerifier() {
		// Unpadded base64url decodes; encoding adds the "==" padding back.
		assertArrayEquals(DATA, VarUtils.base64_url_decoding("--__YQ"));
		assertEquals("--__YQ==", VarUtils.base64_url_encoding(DATA));
		// The verifier form switches back to the standard alphabet and restores padding.
		assertEquals("++//YQ==", VarUtils.get_data_for_CMSVerify("--__YQ"));
	}

	@Test
	public void integerAboveIntRangeIsNotEmpty() {
		// The low 32 bits of 2^32 are all zero.
		assertFalse(VarUtils.isEmpty(new ASN1Integer(1L << 32)));
	}

	@Test
	public void readsFileNamedInProperties() throws Exception {
		File data = folder.newFile("kmCert.der");
		Files.write(data.toPath(), DATA);
		File properties = folder.newFile("mydata.properties");
		Files.write(properties.toPath(), ("kmCert=" + data.getAbsolutePath() + "\n").getBytes("UTF-8"));

		// The properties path is shared state; the per-test folder gives a fresh file each time.
		VarUtils.setPropertiesPath(properties.getAbsolutePath());
		assertArrayEquals(DATA, VarUtils.getFromFile(VarUtils.getResourceFromProperty("kmCert")));
		// A key missing from the properties file gives an empty path.
		TestPki.expectCode(104, () -> VarUtils.getFromFile(VarUtils.getResourceFromProperty("signCert")));
	}
}
