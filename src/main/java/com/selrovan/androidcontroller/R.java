package com.selrovan.androidcontroller;

public final class R
{
    private R()
    {
    }

    public static final class style
    {        
        private style()
        {
        }

        public static final int Theme_AndroidController = 2131296259;
    }
    
    public static final class string
    {        
        private string()
        {
        }
        
        public static final int app_name = 2131230725; 
    }
    
}
