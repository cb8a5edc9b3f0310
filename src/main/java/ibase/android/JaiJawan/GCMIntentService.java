package ibase.android.JaiJawan;

import java.util.ArrayList;
import java.util.List;

/**
 * Push notifications not yet opened; BaseE12 clears them when it starts. Only this member is used
 * here.
 */
public class GCMIntentService {
    public static final List<String> pendingNotifications = new ArrayList<>();
}
