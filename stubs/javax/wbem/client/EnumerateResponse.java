// Stand-in of the JSR 48 API (javax.wbem), which no registry serves here: only the members this project calls.
package javax.wbem.client;

import javax.wbem.CloseableIterator;

public class EnumerateResponse<T> {

	private final String mContext;

	private final CloseableIterator<T> mResponses;

	private final boolean mEnd;

	public EnumerateResponse(final String context, final CloseableIterator<T> responses, final boolean end) {
		mContext = context;
		mResponses = responses;
		mEnd = end;
	}

	public String getContext() {
		return mContext;
	}

	public CloseableIterator<T> getResponses() {
		return mResponses;
	}

	public boolean isEnd() {
		return mEnd;
	}
}
