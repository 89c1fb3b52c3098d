/*
 * Exposes each bundled drawable icon as a composable that resolves its resource id through
 * painterResource, so callers get a Painter for Icon or Image without touching R ids directly. All
 * members are stateless and need no call order beyond running inside composition.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource

/**
 * 自定义图标
 */
object IconsEx {
    
    /**
     * Like every member here, this must be called from a composable, because painterResource reads
     * the current context's resources; a call from a plain function will not compile.
     */
    @Composable
    fun AccountCircle(): Painter {
        return painterResource(R.drawable.ic_account_circle)
    }
    
    @Composable
    fun EmojiEvents(): Painter {
        return painterResource(R.drawable.ic_emoji_events)
    }
    
    @Composable
    fun BatteryFull(): Painter {
        return painterResource(R.drawable.ic_battery_full)
    }
    
    @Composable
    fun Chat(): Painter {
        return painterResource(R.drawable.ic_chat)
    }
    
    @Composable
    fun Home(): Painter {
        return painterResource(R.drawable.ic_home)
    }
    
    @Composable
    fun ChatBubbleOutline(): Painter {
        return painterResource(R.drawable.ic_chat_bubble_outline)
    }
    
    @Composable
    fun DeleteSweep(): Painter {
        return painterResource(R.drawable.ic_delete_sweep)
    }
    
    /**
     * To add an icon, put a drawable in res and add one more function in this pattern, using the
     * id that the drawable's file name generates.
     */
    @Composable
    fun Download(): Painter {
        return painterResource(R.drawable.ic_download)
    }
    
    @Composable
    fun History(): Painter {
        return painterResource(R.drawable.ic_history)
    }
    
    @Composable
    fun Info(): Painter {
        return painterResource(R.drawable.ic_info)
    }
    
    @Composable
    fun ArrowForwardIos(): Painter {
        return painterResource(R.drawable.ic_arrow_forward_ios)
    }
    
    @Composable
    fun ArrowRight(): Painter {
        return painterResource(R.drawable.ic_arrow_right)
    }
    
    @Composable
    fun MusicNote(): Painter {
        return painterResource(R.drawable.ic_music_note)
    }
    
    @Composable
    fun Pause(): Painter {
        return painterResource(R.drawable.ic_pause)
    }
    
    @Composable
    fun PauseCircle(): Painter {
        return painterResource(R.drawable.ic_pause_circle)
    }
    
    /**
     * This returns a separate Painter from PauseCircle, and neither function takes a parameter, so
     * a play/pause toggle must choose which function to call from its own state.
     */
    @Composable
    fun PlayCircle(): Painter {
        return painterResource(R.drawable.ic_play_circle)
    }
    
    @Composable
    fun QueueMusic(): Painter {
        return painterResource(R.drawable.ic_queue_music)
    }
    
    @Composable
    fun Repeat(): Painter {
        return painterResource(R.drawable.ic_repeat)
    }
    
    /**
     * RepeatOne and Repeat are also separate drawables, so a repeat-mode control swaps painters
     * rather than altering one.
     */
    @Composable
    fun RepeatOne(): Painter {
        return painterResource(R.drawable.ic_repeat_one)
    }
    
    @Composable
    fun Shuffle(): Painter {
        return painterResource(R.drawable.ic_shuffle)
    }
    
    @Composable
    fun SkipNext(): Painter {
        return painterResource(R.drawable.ic_skip_next)
    }
    
    @Composable
    fun SkipPrevious(): Painter {
        return painterResource(R.drawable.ic_skip_previous)
    }
    
    @Composable
    fun Cloud(): Painter {
        return painterResource(R.drawable.ic_cloud)
    }
    
    @Composable
    fun Image(): Painter {
        return painterResource(R.drawable.ic_image)
    }
    
    @Composable
    fun Smartphone(): Painter {
        return painterResource(R.drawable.ic_smartphone)
    }
    
    @Composable
    fun Add(): Painter {
        return painterResource(R.drawable.ic_add)
    }
    
    @Composable
    fun MoreVert(): Painter {
        return painterResource(R.drawable.ic_more_vert)
    }
    
    @Composable
    fun Edit(): Painter {
        return painterResource(R.drawable.ic_edit)
    }
    
    @Composable
    fun PlayArrow(): Painter {
        // If ic_play_arrow is renamed or deleted, R.drawable loses that field and this line fails
        // at build time rather than at runtime.
        return painterResource(R.drawable.ic_play_arrow)
    }
}
