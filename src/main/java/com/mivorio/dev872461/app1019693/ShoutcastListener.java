package com.mivorio.dev872461.app1019693;

final class ShoutcastListener implements ShoutcastFetchTask.ResultListener {
	
	final Audio579770 owner;
	final AudioItem item;
	
	ShoutcastListener(Audio579770 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo trackInfo) {
		owner.onTrackInfoReady(item, trackInfo);
	}
	
	@Override
	public final void onResponse(final String html, final int status) {
		
		// Keep the response text for these result codes
		if(status == -3 || status == -1) {
			// For other status codes the previous text is left unchanged.
			owner.lastBadHtml = html;
		}
	}
}
