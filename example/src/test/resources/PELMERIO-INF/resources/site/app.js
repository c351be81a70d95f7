var full;
