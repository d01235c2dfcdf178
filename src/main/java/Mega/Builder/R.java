package Mega.Builder;

public final class R {
	    public static final class attr {
	    }
	    public static final class drawable {
	        public static final int icon=0x7f020000;
	    }
	    public static final class raw {
	    	
	        public static final int achievement_01=0x7f030000;
	        public static final int collapse=0x7f030001;
	        public static final int crash=0x7f030002;
	        public static final int electric=0x7f030003;
	        public static final int explosion=0x7f030004;
	        public static final int explosion_1=0x7f030005;
	        public static final int filler=0x7f030006;
	        public static final int gameover01=0x7f030007;
	        public static final int grenadebounce=0x7f030008;
	        public static final int insertbrick=0x7f030009;
	        public static final int insertbrickcomplete=0x7f03000a;
	        public static final int levelcomplete01=0x7f03000b;
	        public static final int pick=0x7f03000c;
	        public static final int title06=0x7f03000d;
	    }
	    public static final class string {
	        public static final int app_name=0x7f040000;
	    }
	}
