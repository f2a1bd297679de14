package de.brilaro.cewe.ppm.migration.common.stubs;

public final class VFSURIStub {
	/**
	 * The URI scheme string for "vfs://".
	 */
	public static final String SCHEME_VFS = "vfs";
	private static final String SCHEME_VFS_PREFIX = "vfs://";
	private static final long serialVersionUID = -1596035012696279681L;
	/**
	 * The URI string.
	 */
	private final String mURI;

	/**
	 * Create an VFS URI.
	 *
	 * @param uri the URI string
	 */
	public VFSURIStub(final String uri) throws IllegalArgumentException {
		if (uri == null) {
			throw new IllegalArgumentException("cannot use null as uri");
		}

		if (!this.isVFS(uri)) {
			throw new IllegalArgumentException("not a VFS URI " + uri);
		} else {
			this.mURI = uri;
		}
	}

	private boolean isVFS(final String uri) {
		return uri.startsWith("vfs://");
	}


	@Override
	public int hashCode() {
		// Yields 31 + mURI.hashCode(), which is not the plain string hash.
		int result = 1;
		result = 31 * result + (this.mURI == null ? 0 : this.mURI.hashCode());
		return result;
	}
}
