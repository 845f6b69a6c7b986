/*
 * Routes trace messages that meet a chosen Level to bound loggers, each either a java.util.logging
 * or an slf4j Logger. A Tracer built from a property name reads "<name>.trace" through Env
 * together with a callback that re-levels it on change, and then binds a logger of that name. A
 * Tracer built from a Level binds nothing until bind is called. log drops messages below the
 * current level and maps the others onto each logger's own methods. Every setLevel recomputes the
 * public debug, fine and verbose flags as quick level checks.
 */
package com.prilavia.trace;

import cern.colt.function.ObjectProcedure;
import cern.colt.list.ObjectArrayList;

import com.prilavia.env.Env;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThrowable;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Tracer {    
    
    private final class TraceLevelPropertyChangeCallback implements Env.PropertyChangeCallback {
        @Override
        public final void onPropertyChange(final String prop, Object oldValue, Object newValue) {
            // A removed setting falls back to defaultLevel (CONFIG); a non-string value leaves the
            // level unchanged, and so does an invalid string.
            if(newValue == null) {
                setLevel(defaultLevel);
            }
            else if(newValue instanceof String) {
                try {
                    setLevel((String)newValue);
                }
                catch(IllegalArgumentException e) {
                    System.err.println("Invalid trace level configured for the '" + prop + "' tracer.\nStack Trace:" + UtlThrowable.prepareStackTrace(e));
                }
            }
        }
    }
    
    public enum Level {
    	/**
    	 * A higher val means more severe; OFF and ALL take the int extremes, so at OFF no message
    	 * level passes and at ALL every one does.
    	 */
    	OFF(Integer.MAX_VALUE),
    	SEVERE (1000),
    	WARNING (900),
    	INFO (800),
    	CONFIG (700),
    	FINE(600),
    	/**
    	 * Aliases share a val, so FINE and DIAGNOSE pass the same isEnabled checks and isEqual
    	 * treats them as equal, while the switches in log still list both constants.
    	 */
    	DIAGNOSE(600),
    	FINER(500),
    	VERBOSE(500),
    	FINEST(400),
    	DEBUG(400),
    	ALL(Integer.MIN_VALUE);
    	
    	public final int val;
    	
    	Level(int value) {
    		this.val = value;
    	}
    	
    	final boolean isEqual(final Level level) {
    		return level.val == this.val;
    	}
    }

    private final ObjectArrayList loggers = new ObjectArrayList();
    private Level level;

    public static final Level defaultLevel = Level.CONFIG;
    
    public boolean debug;
    public boolean fine;
    public boolean verbose;

    private Tracer(final String prop, final Level defaultLvl) {
        String level = Env.getValue(prop + ".trace", new TraceLevelPropertyChangeCallback());
		Level lvl = defaultLvl;
        try {
            // An unknown level string keeps defaultLvl and is reported only on standard error.
            lvl = (level != null ? getLevel(level): defaultLvl);
        }
        catch(IllegalArgumentException e) {
            // This message should only go to the command line.
            System.err.println("Invalid trace level configured for the '" + prop + "' tracer.\nStack Trace:" + UtlThrowable.prepareStackTrace(e));
        }
        // The level is set before bind, because binding an slf4j logger replaces it with a level
        // derived from that logger.
        setLevel(lvl);
        bind(prop);
    }
    
    private Tracer(final Level level) {
        setLevel(level);
    }
    
    public static final Tracer create(final String name, final Level defaultLevel) {
    	return new Tracer(name, defaultLevel);
    }

    public static final Tracer create(final String name) {
    	return create(name, defaultLevel);
    }

    public static final Tracer create(final Level level) {
    	return new Tracer(level);
    }

    private final boolean useSlf4j() {
    	return Env.getValue("nv.trace.useslf4j", false);
    }

    private final int findLogger(final String name) {
        // elements() is the backing array and can be longer than size(), so the loop stops at
        // size().
        final Object elements[] = this.loggers.elements();
    	for(int i = 0; i < this.loggers.size(); i++) {
    	    if (elements[i] instanceof Logger) {
                // Names match ignoring case, so binding "Foo" after "foo" adds no second logger.
                if(((Logger) elements[i]).getName().equalsIgnoreCase(name)) return i;
    	    }
    	    else {
                if(((java.util.logging.Logger) elements[i]).getName().equalsIgnoreCase(name)) return i;
    	    }
    	}
    	return -1;
    }
    
    public static Level getLevel(final String str) {
    	// Examples: "Warn" and "WARNING" give WARNING, "debug" gives FINEST, and "diagnose" gives
    	// FINE rather than DIAGNOSE; any unlisted word throws.
    	if(str.compareToIgnoreCase("off") == 0) {
    		return Level.OFF;
    	}
        else if(str.compareToIgnoreCase("severe") == 0) {
    		return Level.SEVERE;
    	}
        else if(str.compareToIgnoreCase("warn") == 0
                        || str.compareToIgnoreCase("warning") == 0) {
    		return Level.WARNING;
    	}
        else if(str.compareToIgnoreCase("info") == 0) {
    		return Level.INFO;
    	}
        else if(str.compareToIgnoreCase("config") == 0) {
    		return Level.CONFIG;
    	}
        else if(str.compareToIgnoreCase("fine") == 0
                        || str.compareToIgnoreCase("diagnose") == 0) {
    		return Level.FINE;
    	}
        else if(str.compareToIgnoreCase("finer") == 0
                        || str.compareToIgnoreCase("verbose") == 0) {
    		return Level.FINER;
    	}
        else if(str.compareToIgnoreCase("finest") == 0
                        || str.compareToIgnoreCase("debug") == 0) {
    		return Level.FINEST;
    	}
        else if(str.compareToIgnoreCase("all") == 0) {
    		return Level.ALL;
    	}
        else throw new IllegalArgumentException("Invalid trace level [" + str + "]");
    }
    
    public static Level getLevel(final Properties props, final String key, final Level def) {
    	Level lvl = def;
        String value;
    	// A missing key and an unparsable value both yield def.
    	if((value = UtlProps.getValue(props, key)) != null) {
    		try {
    			lvl = getLevel(value);
    		}
    		catch(IllegalArgumentException e) {
    			// Do nothing. Continue with old level.
    		}
    	}    	
    	return lvl;
    }

    public static Level getLevel(final Properties props, final String key) {
        return getLevel(props, key, defaultLevel);
    }
    
    public static Level getLevel(final Logger logger) {
    	// Checks run from the most detailed slf4j level down: a logger with info but not debug
    	// enabled maps to CONFIG (700), so INFO and CONFIG messages pass.
    	if (logger.isTraceEnabled()) {
    		return Level.DEBUG;
    	} else if (logger.isDebugEnabled()) {
    		return Level.VERBOSE;
    	} else if (logger.isInfoEnabled()) {
    		return Level.CONFIG;
    	} else if (logger.isWarnEnabled()) {
    		return Level.WARNING;
    	} else {
    		return Level.SEVERE;
    	}
    }

    public final void setLevel(final Level level) {
        this.level = level;
        // Example: at INFO (800) all three flags are false; at FINER (500) fine and verbose are
        // true and debug is false.
        this.debug = (isEnabled(Level.DEBUG));
        this.fine = (isEnabled(Level.FINE));
        this.verbose = (isEnabled(Level.VERBOSE));
    }

    public final void setLevel(final String level) {
        setLevel(Tracer.getLevel(level));
    }
    
    public final void setLevel(final Properties props, final String key) {
        // Only an existing key changes the level, and an invalid value keeps the current level
        // because it is passed as the default.
        if (UtlProps.getValue(props, key) != null) setLevel(getLevel(props, key, level));
    }

    public final Level getLevel() {
        return level;
    }

    public final boolean isEnabled(final Level level) {
        // A message passes when its val is at least the tracer's: at CONFIG (700), INFO (800)
        // passes and FINE (600) does not.
        return level.val >= this.level.val;
    }

    @Deprecated
    public final void setPrefix(final String prefix) {
        // Do nothing.
    }
    
    private final void bind(final Object logger) {
        synchronized(this.loggers) {
            this.loggers.add(logger);
            // Only slf4j loggers override the tracer's level; binding a java.util.logging logger
            // leaves the level as it was.
            if (logger instanceof Logger) setLevel(getLevel((Logger)logger));
        }
    }

    final void bind(final java.util.logging.Logger logger) {
        bind((Object)logger);
    }
    
    final void bind(final Logger logger) {
        bind((Object)logger);
    }
    
    public final void bind(final String name) {
        synchronized(this.loggers) {
        	if (findLogger(name) < 0) {
	        	// The nv.trace.useslf4j setting is read at each bind and decides which kind of
	        	// logger is created.
	        	if (useSlf4j()) {
	        		bind(LoggerFactory.getLogger(name));
	        	} else {
                    bind(TraceLoggerFactory.getInstance().getLogger(name, true));
	        	}	        	
        	}
        }
    }
    
    public final void unbind(final String name) {
        synchronized(this.loggers) {
        	final int idx;
	    	if ((idx = findLogger(name)) >= 0) {
	    		// Colt's removeFromTo bounds are inclusive, so this removes just the entry at idx.
	    		loggers.removeFromTo(idx, idx);
	    	}
        }
    }    
    
    public final void log(final String msg, final Level level) {
    	// OFF and ALL are thresholds, not message levels, so they are rejected before any logger
    	// is called.
    	if(level.val >= Level.OFF.val || level.val <= Level.ALL.val) {
    		throw new IllegalArgumentException("Level of a trace message cannot be ALL or OFF");
    	}
        if(level.val >= this.level.val) {
        	loggers.forEach(
    			new ObjectProcedure() {
    				public final boolean apply(Object element) {
    					if (element instanceof java.util.logging.Logger) {
    						java.util.logging.Logger log = (java.util.logging.Logger)element;
    						switch(level) {
				    			case SEVERE:
				    				log.severe(msg);
				    				break;
				            	case WARNING:
				                    log.warning(msg);
				                    break;
				            	case INFO:
				                    log.info(msg);
				                    break;
				            	case CONFIG:
				            		log.config(msg);
				                    break;
				            	case FINE: case DIAGNOSE:
				                    log.fine(msg);
				                    break;
			    				case FINER: case VERBOSE:
			    					log.finer(msg);
			    					break;
			    				case FINEST: case DEBUG:
			    					log.finest(msg);
			    					break;
			    				default:
			    					throw new InternalError("Unknown log level [" + level.toString() + "]");
    						}
    						// Handlers are flushed after every message so that the output appears
    						// at once.
    						final java.util.logging.Handler handlers[] = log.getHandlers();
    						for(int i = 0; i < handlers.length; i++) {
    							handlers[i].flush();
    						}
    					}
    					else {
    						org.slf4j.Logger log = (org.slf4j.Logger)element;
    						switch(level) {
				            	case SEVERE:
				            		log.error(msg);
				            		break;
				            	case WARNING:
				            		log.warn(msg);
				            		break;
				            	// slf4j has fewer levels: INFO and CONFIG both go to info, and
				            	// FINE through VERBOSE all go to debug.
				            	case INFO: case CONFIG:
				            		log.info(msg);
				            		break;
				            	case FINE: case DIAGNOSE:
			    				case FINER: case VERBOSE:
			    					log.debug(msg);
			    					break;
			    				case FINEST: case DEBUG:
			    					log.trace(msg);
			    					break;
			    				default:
			    					throw new InternalError("Unknown log level [" + level.toString() + "]");
    						}
    					}
    					// Returning true tells forEach to continue, so every bound logger receives
    					// the message.
    					return true;
    				}
    			}
    		);
        }
    }
}
