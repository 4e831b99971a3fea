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
}
