package com.mivorio.dev872461.app1019693;

/**
 * Shows track info without fetched details. Only the title and description come from the item, and
 * every other field is blanked.
 */
final class Audio579753$18 implements Runnable {
    final Audio579753 outer;
    final AudioItem item;

    Audio579753$18(Audio579753 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio579753.access$4500(outer);
        Audio579753.access$4700(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio579753.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
