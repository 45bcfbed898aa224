package com.rallafen.monitor;

/**
 * R
 * Definições de recursos da aplicação
 */
public final class R {
    private R() {}
    
    public static final class string {
        private string() {}
        
        public static int app_name = 0x7f090001;
        public static int backend_url = 0x7f090002;
    }
    
    public static final class drawable {
        private drawable() {}
        
        public static int ic_launcher_foreground = 0x7f040006;
    }
    
    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
    
    public static final class xml {
        private xml() {}
        
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
    }
    
    public static final class color {
        private color() {}
        
        public static int launcher_background = 0x7f020004;
    }
    
    public static final class style {
        private style() {}
        
        public static int Theme_RealtimeMonitor = 0x7f0a000a;
    }
}
