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
	 public final void onFailure(final String message, final int code) {
	        // Only failure codes -3 and -1 keep their message. Other codes are dropped without
	        // effect.
	        if (code == -3 || code == -1) {
	            this.outer.lastErrorMessage = message;
	        }
	    }
	    
	    @Override
	    public final void onSuccess(final LoadResult loadResult) {
	        // Success hands both the item captured at construction and the result to the outer
	        // instance.
	        Audioplayer_1586969215_a2555b4725.access$3300(this.outer, this.item, loadResult);
	    }
}
