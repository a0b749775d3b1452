/*
 * Wraps the comment text in a NoteEntity and passes it, with the optional rating, to the library
 * repository.
 */
package com.brarinex.app.ui.screens

import com.brarinex.app.data.db.DramaWorkEntity
import com.brarinex.app.data.db.NoteEntity
import com.brarinex.app.data.repository.LibraryRepository

suspend fun addWorkNote(
    library: LibraryRepository,
    work: DramaWorkEntity,
    content: String,
    rating: Int?,
) {
    // Target type is the literal "Work", and both targetId and workId take work.id, so the note
    // points at the work itself.
    library.addNote(
        NoteEntity(
            targetType = "Work",
            targetId = work.id,
            workId = work.id,
            content = content,
            rating = rating,
        ),
    )
}
