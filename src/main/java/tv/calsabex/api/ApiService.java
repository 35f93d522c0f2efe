package tv.calsabex.api;

/**
 * Retrofit service of the JSON API; no call goes through it.
 */
public interface ApiService {
}
