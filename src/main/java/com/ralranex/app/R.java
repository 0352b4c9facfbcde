package com.ralranex.app;

public final class R {
    
    private R() {}
    
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f07005d;
    }
    
    public static final class style {
        private style() {}
        public static int Theme_RalraNex = 0x7f0d010a;
    }
    
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0f0000;
    }
}
