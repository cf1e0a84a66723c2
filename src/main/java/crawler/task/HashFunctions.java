package crawler.task;

/**
 * Hash functions for short index keys.
 */
public enum HashFunctions {
	/** FNV-1 64 bit over the characters, kept to 32 bits as spymemcached does */
	FNV1_64_HASH {
		@Override
		public long hash(String key) {
			long h = 0xcbf29ce484222325L;
			for (int i = 0; i < key.length(); i++) {
				// Multiplying before the xor is the FNV-1 order; the mask keeps results within 0
				// to 2^32-1.
				h *= 0x100000001b3L;
				h ^= key.charAt(i);
			}
			return h & 0xffffffffL;
		}
	};

	public abstract long hash(String key);
}
