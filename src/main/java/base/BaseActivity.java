package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The AppCompat activity that the classic View screens (lesson, listen, course, favourites, marked
 * lists, document loading) extend.
 */
public class BaseActivity extends AppCompatActivity {
}
