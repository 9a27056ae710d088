package unnamed;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * DES encryption of 8-byte blocks for the VNC authentication challenge.
 * VNC takes the bits of each key byte in reverse order.
 */
public final class DesCipher {

	public DESEngine engine = new DESEngine();

	public DesCipher(byte[] key) {
		byte[] reversed = new byte[8];
		for (int i = 0; i < 8; i++)
			for (int bit = 0; bit < 8; bit++)
				if ((key[i] & (1 << bit)) != 0)
					reversed[i] |= 0x80 >> bit;
		engine.init(true, new KeyParameter(reversed));
	}

	public final void encrypt(byte[] in, int inOff, byte[] out, int outOff) {
		engine.processBlock(in, inOff, out, outOff);
	}
}
