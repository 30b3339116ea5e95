/*
 * A meeting module whose only own field is its link.
 */
package de.cyverix.app.common.dom

import com.google.gson.annotations.Expose

class SocialModule : MeetingModule() {

    @Expose
    val link: String = ""
}
