package ag.a24h.common.tools;

import ag.a24h.api.models.system.property.Favorite;

/** Favourite handling shared by channels and contents. */
public class FavManager {
    /** An object the user can mark as favourite. */
    public interface FavObject {
        void isFavorite(Favorite.LoaderOne listener);

        void favorite(boolean add, Runnable runnable);

        void setFavorite(Favorite favorite);
    }

    /** Flips the mark: looks the current state up, then adds or removes it; done runs afterwards. */
    public static void toggle(FavObject object, Runnable done) {
        object.isFavorite(new Favorite.LoaderOne() {
            @Override
            public void onLoad(Favorite favorite) {
                if (favorite != null) object.setFavorite(favorite);
                object.favorite(favorite == null, done);
            }

            @Override
            public void onError(int code, ag.a24h.api.Message message) {
                if (done != null) done.run();
            }
        });
    }
}
