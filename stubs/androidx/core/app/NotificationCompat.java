/*
 * Stand-in for AndroidX NotificationCompat (AndroidX is not served): the builder, styles and action
 * builder Notifier.kt uses, each of which gives the platform object it stands for.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;

public final class NotificationCompat {
    private NotificationCompat() {
    }

    /** Builds the platform Notification; mNotification carries the small icon, time and flags. */
    public static final class Builder {
        /**
         * Holds platform Notification.Action objects, where the library's list holds
         * NotificationCompat.Action.
         */
        public final ArrayList<Notification.Action> mActions = new ArrayList<>();
        public CharSequence mContentTitle;
        public CharSequence mContentText;
        public PendingIntent mContentIntent;
        public int mPriority;
        public boolean mShowWhen = true;
        public String mGroupKey;
        public String mCategory;
        public int mColor;
        public final Notification mNotification = new Notification();
        public boolean mSilent;
        private final Context context;
        private final String channelId;
        private Style style;
        private Bitmap largeIcon;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
            mNotification.when = System.currentTimeMillis();
        }

        /** Cuts a text to the 5,120 characters a notification keeps. */
        public static CharSequence limitCharSequenceLength(CharSequence text) {
            return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
        }

        /**
         * Public here, where the library keeps setFlag private to the builder.
         */
        public void setFlag(int flag, boolean on) {
            mNotification.flags = on ? mNotification.flags | flag : mNotification.flags & ~flag;
        }

        /**
         * Returns nothing, where the library's setLargeIcon and setStyle return the builder so
         * that calls can be chained.
         */
        public void setLargeIcon(Bitmap icon) {
            largeIcon = icon;
        }

        public void setStyle(Style style) {
            this.style = style;
        }

        public Notification build() {
            Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
            nb.setSmallIcon(mNotification.icon)
                    .setWhen(mNotification.when)
                    .setShowWhen(mShowWhen)
                    .setContentTitle(mContentTitle)
                    .setContentText(mContentText)
                    .setContentIntent(mContentIntent)
                    .setLargeIcon(largeIcon)
                    .setColor(mColor)
                    .setCategory(mCategory)
                    .setGroup(mGroupKey)
                    .setPriority(mPriority)
                    .setAutoCancel((mNotification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    .setOnlyAlertOnce((mNotification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
            for (Notification.Action action : mActions) {
                nb.addAction(action);
            }
            if (style != null) {
                nb.setStyle(style.toPlatform());
            }
            if (mSilent) {
                if (Build.VERSION.SDK_INT >= 31) {
                    nb.setSilent(true);
                } else {
                    nb.setSound(null).setVibrate(null).setDefaults(0);
                }
            }
            return nb.build();
        }
    }

    /** The common type of the styles below, each of which gives its platform Notification.Style. */
    public abstract static class Style {
        abstract Notification.Style toPlatform();
    }

    public static final class BigTextStyle extends Style {
        public CharSequence mBigText;

        @Override
        Notification.Style toPlatform() {
            return new Notification.BigTextStyle().bigText(mBigText);
        }
    }

    /** The picture, and the large icon shown when expanded and the summary text when they are set. */
    public static final class BigPictureStyle extends Style {
        public CharSequence mSummaryText;
        public boolean mSummaryTextSet;
        public IconCompat mPictureIcon;
        public IconCompat mBigLargeIcon;
        public boolean mBigLargeIconSet;

        @Override
        Notification.Style toPlatform() {
            Notification.BigPictureStyle s = new Notification.BigPictureStyle()
                    .bigPicture(mPictureIcon == null ? null : mPictureIcon.bitmap);
            if (mBigLargeIconSet) {
                s.bigLargeIcon(mBigLargeIcon == null ? (Bitmap) null : mBigLargeIcon.bitmap);
            }
            if (mSummaryTextSet) {
                s.setSummaryText(mSummaryText);
            }
            return s;
        }
    }

    /** A conversation: its messages, its title and whether it is a group. */
    public static final class MessagingStyle extends Style {
        public final ArrayList<Message> mMessages = new ArrayList<>();
        public CharSequence mConversationTitle;
        public Boolean mIsGroupConversation;
        private final Person user;

        public MessagingStyle(Person user) {
            this.user = user;
        }

        @Override
        Notification.Style toPlatform() {
            boolean people = Build.VERSION.SDK_INT >= 28;
            Notification.MessagingStyle s = people
                    ? new Notification.MessagingStyle(user.toPlatform())
                    : new Notification.MessagingStyle(user.mName);
            s.setConversationTitle(mConversationTitle);
            if (people && mIsGroupConversation != null) {
                s.setGroupConversation(mIsGroupConversation);
            }
            for (Message m : mMessages) {
                if (people) {
                    s.addMessage(new Notification.MessagingStyle.Message(
                            m.text, m.time, m.person == null ? null : m.person.toPlatform()));
                } else {
                    s.addMessage(m.text, m.time, m.person == null ? null : m.person.mName);
                }
            }
            return s;
        }

        /** One line of a conversation; a null person is the user's own. */
        public static final class Message {
            final CharSequence text;
            final long time;
            final Person person;

            public Message(CharSequence text, long time, Person person) {
                this.text = text;
                this.time = time;
                this.person = person;
            }
        }
    }

    public static final class Action {
        private Action() {
        }

        /** Builds the platform action with its remote inputs and semantic action. */
        public static final class Builder {
            public ArrayList<RemoteInput> mRemoteInputs;
            public boolean mAllowGeneratedReplies = true;
            public int mSemanticAction;
            public boolean mShowsUserInterface = true;
            private final int icon;
            private final CharSequence title;
            private final PendingIntent intent;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                this.icon = icon;
                this.title = title;
                this.intent = intent;
            }

            /**
             * Gives a platform Notification.Action, where the library's build gives a
             * NotificationCompat.Action.
             */
            public Notification.Action build() {
                Notification.Action.Builder ab = new Notification.Action.Builder(icon, title, intent)
                        .setAllowGeneratedReplies(mAllowGeneratedReplies);
                if (Build.VERSION.SDK_INT >= 28) {
                    ab.setSemanticAction(mSemanticAction);
                }
                if (mRemoteInputs != null) {
                    for (RemoteInput input : mRemoteInputs) {
                        ab.addRemoteInput(input.toPlatform());
                    }
                }
                ab.getExtras().putBoolean("android.support.action.showsUserInterface", mShowsUserInterface);
                return ab.build();
            }
        }
    }
}
