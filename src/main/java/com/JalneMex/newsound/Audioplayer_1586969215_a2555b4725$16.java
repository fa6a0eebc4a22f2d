package com.JalneMex.newsound;

final class Audioplayer_1586969215_a2555b4725$16 implements TrackLoader.ResultListener {
	final Audioplayer_1586969215_a2555b4725 outer;
	final AudioItem item;
	Audioplayer_1586969215_a2555b4725$16(final Audioplayer_1586969215_a2555b4725 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}
	
	
	 @Override
	 public final void onTrackError(final String message, final int code) {
	        // Only failure codes -3 and -1 keep their message. Other codes are dropped without
	        // effect.
	        if (code == -3 || code == -1) {
	            this.outer.trackErrorMessage = message;
	        }
	    }
	    
	    @Override
	    public final void onTrackResult(final LoadResult loadResult) {
	        // Success hands both the item captured at construction and the result to the outer
	        // instance.
	        this.outer.onTrackLoadResult(this.item, loadResult);
	    }
}
