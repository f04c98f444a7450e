package org.taldador.instagram;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static final int auth_web = 2131558472;
    }

    public static final class id {
        private id() {}

        public static final int login = 2131362377;
        public static final int title = 2131362744;
    }
}
