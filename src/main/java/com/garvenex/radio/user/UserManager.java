/*
 * Keeps the signed-in user and their channel list in step between local storage and the remote
 * user service. The login record and cached profile live in the shared store. Loading a profile
 * may fetch it from the service, push local channel ids up, fetch again, and then replace the
 * local channel repository with the server's list. Add and remove calls need a cached profile id
 * and report the service's boolean answer. Each public method logs exceptions and falls back to
 * null, false or the value already held.
 */
package com.garvenex.radio.user;

import android.content.Context;
import android.os.Bundle;

import com.garvenex.radio.api.ApiClient;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.model.Playlist;
import com.garvenex.radio.model.Presenter;

import com.common.log.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserManager {

    private static final String TAG = UserManager.class.getSimpleName();

    private Context context = null;
    private UserStore userStore = null;
    private static UserManager instance = null;

    /**
     * Only the application context is kept, so the singleton holds no activity.
     */
    private UserManager(Context context) {
        this.context = context.getApplicationContext();
        userStore = UserStore.getInstance(this.context);
    }

    /**
     * Created lazily without locking; only the first caller's context is used and later ones are
     * ignored.
     */
    public static UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }


    /**
     * The store never returns a null profile because it substitutes an empty one, so the id check
     * decides whether a profile must be built from the stored login.
     */
    public Playlist loadUser(boolean force) {
        Playlist user = null;
        try {
            user = userStore.getProfile();
            if (user == null || user.id == null || user.id.length() == 0) {
                Presenter login = userStore.getLogin();
                if (login != null && login.id != null) {
                    // A login with an empty id leaves the empty profile as the result.
                    if (login.id.length() == 0) {
                        return user;
                    }
                    // The fetched profile is synced, which uploads local channels and fetches
                    // again, and it is stored only if that succeeds; a failed fetch or sync
                    // returns null.
                    user = fetchUser(login.id, login.name, login.avatar, login.social);
                    if (user != null) {
                        user = syncUserChannel(user);
                        if (user != null) {
                            userStore.setProfile(user);
                        }
                        return user;
                    } else {
                        return user;
                    }
                }
                return user;
            }
            // Refresh when forced or when the cached profile is older than one day
            boolean needSync = force || user.modified + 24 * 60 * 60 * 1000 < System.currentTimeMillis();
            if (needSync) {
                Playlist synced = syncUserChannel(user);
                // A failed sync keeps the cached profile instead of replacing it with null.
                if (synced != null) {
                    user = synced;
                    userStore.setProfile(user);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "loadUser", e);
        }
        return user;
    }

    public boolean isLogin() {
        try {
            Presenter login = userStore.getLogin();
            return login != null && login.id != null && login.id.length() != 0;
        } catch (Exception e) {
            Logger.error(TAG, "isLogin", e);
        }
        return false;
    }

    public boolean login(Presenter user) {
        try {
            if (user == null || user.id == null || user.id.length() == 0) {
                return false;
            }
            return userStore.setLogin(user);
        } catch (Exception e) {
            Logger.error(TAG, "login", e);
        }
        return false;
    }

    /**
     * Clears the whole preference file, which removes both the login record and the cached
     * profile.
     */
    public boolean logout() {
        try {
            return userStore.clear();
        } catch (Exception e) {
            Logger.error(TAG, "logout", e);
        }
        return false;
    }

    public Presenter getLogin() {
        try {
            return userStore.getLogin();
        } catch (Exception e) {
            Logger.error(TAG, "getLogin", e);
        }
        return null;
    }

    /**
     * The channels string goes to the service unchanged; syncUserChannel builds it as
     * comma-separated ids.
     */
    public boolean addUserChannel(String channels) {
        try {
            Playlist user = userStore.getProfile();
            if (user != null && user.id != null && user.id.length() != 0) {
				return addUserChannelFromApi(user.id, channels);
            }
        } catch (Exception e) {
            Logger.error(TAG, "addUserChannel", e);
        }
        return false;
    }

    public boolean removeUserChannel(String channels) {
        try {
            Playlist user = userStore.getProfile();
            if (user != null && user.id != null && user.id.length() != 0) {
                return removeUserChannelFromApi(user.id, channels);
            }
        } catch (Exception e) {
            Logger.error(TAG, "removeUserChannel", e);
        }
        return false;
    }

    /**
     * With no local channels only a fetch happens; otherwise ids are joined as "3,7,12", uploaded,
     * and the user is fetched again. The upload result is ignored, and a failed fetch makes this
     * return null.
     */
    private Playlist syncUserChannel(Playlist user) {
        try {
            ArrayList<Channel> channels = ChannelRepository.getInstance(context).getAllChannels();
            if (channels == null || channels.size() == 0) {
                user = fetchUser(user.id, user.name, user.avatar, user.social);
            } else {
                StringBuilder builder = new StringBuilder();
                for (Channel item : channels) {
                    if (builder.length() != 0) {
                        builder.append(",");
                    }
                    builder.append(item.id);
                }
                addUserChannelFromApi(user.id, builder.toString());
                user = fetchUser(user.id, user.name, user.avatar, user.social);
            }
            // The local repository is cleared and refilled only when the server returns at least
            // one channel, so an empty server list leaves the local channels as they are.
            if (user != null && user.channels != null && user.channels.size() != 0) {
                ChannelRepository.getInstance(context).clearAll();
                for (Channel item : user.channels) {
					ChannelRepository.getInstance(context).putChannel(item, false);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "syncUserChannel", e);
        }
        return user;
    }

	public static String getFacebookPictureUrl(String userID) {
		return "https://graph.facebook.com/" + userID + "/picture?type=large";
	}
    private Playlist fetchUser(String sid, String sname, String savatar, String ssocial) {
        try {
            Bundle params = new Bundle();
            params.putString("method", "getUser");
            params.putString("id", sid);
            params.putString("name", sname);
            params.putString("avatar", savatar);
            params.putString("social", ssocial);
            String data = ApiClient.getInstance().request("https://api.service.example/user",params, 2);
            JSONObject responseJson = new JSONObject(data);
            if (responseJson != null) {
                // Success needs code 0 and a data.user object; any other shape, a null body or
                // invalid JSON gives null.
                if (responseJson.optInt("code") == 0) {
                    JSONObject dataJson = responseJson.optJSONObject("data");
                    if (dataJson != null) {
                        JSONObject userJson = dataJson.optJSONObject("user");
                        if (userJson != null) {
                            return Playlist.fromJson(userJson);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "fetchUser", e);
        }
        return null;
    }
    private boolean addUserChannelFromApi(String sid, String channels) {
        try {
            Bundle params = new Bundle();
            params.putString("method", "addUserChannel");
            params.putString("id", sid);
            params.putString("channels", channels);
            String data = ApiClient.getInstance().request("https://api.service.example/user",params, 2);
            JSONObject responseJson = new JSONObject(data);
            if (responseJson != null) {
                if (responseJson.optInt("code") == 0) {
                    // The service's boolean in data is returned, with false when it is absent.
                    return responseJson.optBoolean("data");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "addUserChannelFromApi", e);
        }
        return false;
    }
    private boolean removeUserChannelFromApi(String sid, String channels) {
        try {
            Bundle params = new Bundle();
            params.putString("method", "removeUserChannel");
            params.putString("id", sid);
            params.putString("channels", channels);
            String data = ApiClient.getInstance().request("https://api.service.example/user",params, 2);
            JSONObject responseJson = new JSONObject(data);
            if (responseJson != null) {
                if (responseJson.optInt("code") == 0) {
                    return responseJson.optBoolean("data");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "removeUserChannelFromApi", e);
        }
        return false;
    }


}
