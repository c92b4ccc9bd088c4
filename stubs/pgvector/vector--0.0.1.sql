-- Stand-in for the pgvector extension (not packaged for this PostgreSQL by Debian 12): the vector
-- type keeps pgvector's text form '[f1,f2,...]'; <=> is pgvector's cosine distance.
CREATE DOMAIN vector AS text CHECK (VALUE ~ '^\[ *-?[0-9.eE+-]+( *, *-?[0-9.eE+-]+)* *\]$');

CREATE FUNCTION vector_elements(v vector) RETURNS float8[]
    LANGUAGE sql IMMUTABLE STRICT AS $$ SELECT string_to_array(btrim(v, '[] '), ',')::float8[] $$;

CREATE FUNCTION cosine_distance(a vector, b vector) RETURNS float8
    LANGUAGE plpgsql IMMUTABLE STRICT AS $$
DECLARE
    x float8[] := vector_elements(a);
    y float8[] := vector_elements(b);
    dot float8 := 0;
    nx float8 := 0;
    ny float8 := 0;
BEGIN
    IF array_length(x, 1) <> array_length(y, 1) THEN
        RAISE EXCEPTION 'different vector dimensions % and %', array_length(x, 1), array_length(y, 1);
    END IF;
    FOR i IN 1 .. array_length(x, 1) LOOP
        dot := dot + x[i] * y[i];
        nx := nx + x[i] * x[i];
        ny := ny + y[i] * y[i];
    END LOOP;
    IF nx = 0 OR ny = 0 THEN
        RETURN 'NaN';
    END IF;
    RETURN 1 - dot / sqrt(nx * ny);
END $$;

CREATE OPERATOR <=> (LEFTARG = vector, RIGHTARG = vector, FUNCTION = cosine_distance, COMMUTATOR = <=>);

CREATE FUNCTION vector_dims(v vector) RETURNS integer
    LANGUAGE sql IMMUTABLE STRICT AS $$ SELECT array_length(vector_elements(v), 1) $$;
